/*
 * Runs the Tralics executable as a child process. prepareTralics builds the base command once from
 * the name, location, options, config file and config directories; all of these must be set before
 * it runs, and the two lists must be non-null. Each run adds the output directory and the input
 * file, starts the process in the location directory, drains stdout and stderr on a shared daemon
 * pool, and waits at most timeout seconds. Every failure is reported as a TralicsException.
 */
package eu.quavaza.tex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tralics {
    /**
     * The limit in seconds on waiting for one run, 60 unless changed by setTimeout.
     */
    protected int timeout = 60;
	private final static Logger log = LoggerFactory.getLogger(Tralics.class);

    // params:
	private String location, name;
	private List<String> configOptions;
	private String configFile;
	private List<String> configDirs;
	// end of params

	private File tralicsExec;
	private File tralicsLocation;

	private List<String> baseCommand;

	protected void prepareTralics() throws TralicsException {
		if (location == null || name == null) {
			throw new TralicsException("Name and location of tralics must not be null.");
		}
		// Made absolute so that both the executable path and the process directory stay fixed,
		// whatever the current directory is later.
		tralicsLocation = new File(location).getAbsoluteFile();
		tralicsExec = new File(tralicsLocation, name);

		baseCommand = new ArrayList<>();
		baseCommand.add(tralicsExec.getPath());
		baseCommand.addAll(configOptions);
		baseCommand.add("-config=" + configFile);

        for (String confDir : configDirs) {
            baseCommand.add("-confdir=" + confDir);
        }
		// prepared base command
	}

	public void run(File texFile) throws TralicsException {
		// Made absolute so that the parent directory is never null, even for a bare name like
		// "a.tex".
		texFile = texFile.getAbsoluteFile();

        try {
            List<String> args = new ArrayList<>(baseCommand);
            // Output goes to the input file's own directory, which is where TexToNlm looks for the
            // resulting XML.
            args.add("-output_dir");
            args.add(texFile.getParentFile().getPath());
            args.add(texFile.getPath());
            ProcessBuilder procBuilder = new ProcessBuilder(args);
            procBuilder = procBuilder.directory(tralicsLocation);
            procBuilder.redirectErrorStream(false);

            Process process = procBuilder.start();
            try {
                // Both pipes are drained at once so that the child cannot stall on a full buffer.
                // The stdout text is not used.
                handleStream(process.getInputStream());
                FutureTask<String> errorTask = handleStream(process.getErrorStream());
                //
                // wait for the process to finish, at most timeout seconds
                //
                // waitFor runs on a pool thread so the wait can be bounded by timeout.
                timedCall(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return process.waitFor();
                    }
                },timeout, TimeUnit.SECONDS);

                // This waits for stderr to reach end of stream, and it has no timeout of its own.
                String stderr = errorTask.get();
                if (!StringUtils.isBlank(stderr)) {
                    log.debug("TRALICS on file: {} had no empty stderr: {}",
                            texFile.getAbsolutePath(), stderr);
                }
            } catch (TimeoutException e) {
                log.trace("STATS#{};TIMEOUT:{}", texFile.getAbsolutePath(), timeout);
                // Rethrown as is, then wrapped by the outer catch into a TralicsException.
                throw e;
            } catch (Exception e) {
                throw new TralicsException(e);
            } finally {
                // Close the process streams and destroy the process
                process.getInputStream().close();
                process.getErrorStream().close();
                process.getOutputStream().close();
                // Destroying the process also stops one that is still running after a timeout.
                process.destroy();
            }
        } catch (Exception e) {
            throw new TralicsException(e);
        }
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setConfigOptions(List<String> configOptions) {
		this.configOptions = configOptions;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public void setConfigDirs(List<String> configDirs) {
		this.configDirs = configDirs;
	}

	/**
	 * Replaces all configured directories with this one. It takes effect only at the next
	 * prepareTralics.
	 */
	public void setConfigDir(String configDir) {
		configDirs = new ArrayList<>();
		configDirs.add(configDir);
	}

	public boolean isProperlyConfigured() {
		// tralicsExec is null until prepareTralics has run.
		return tralicsExec.exists();
	}

	protected File getTralicsExec() {
		return tralicsExec;
	}

    /**
     * Shared by all instances; a cached pool adds threads as concurrent calls need them. Its
     * threads are daemons, so an idle pool does not keep the JVM from exiting.
     */
    final protected static ExecutorService THREAD_POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Calls the given {@link java.util.concurrent.Callable} and waits for its
     * result at most the given timeout.
     */
    final protected static <T> T timedCall(Callable<T> c, long timeout, TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
        FutureTask<T> task = new FutureTask<T>(c);
        THREAD_POOL.execute(task);
        return task.get(timeout, timeUnit);
    }

    /**
     * The returned task yields the whole stream as text, decoded in the platform charset, with
     * "\n" after every line, once get is called.
     */
    final protected static FutureTask<String> handleStream(final InputStream s) throws Exception {

        Callable<String> c = new Callable<String>() {

            @Override
            public String call() throws Exception {
                BufferedReader br = new BufferedReader (new InputStreamReader(s));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine ()) != null) {
                    sb.append(line).append("\n");
                }
                return sb.toString();
            }

        };

        FutureTask<String> task = new FutureTask<String>(c);
        THREAD_POOL.execute(task);
        return task;
    }
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
