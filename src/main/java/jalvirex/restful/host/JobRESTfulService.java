/*
 * Hosts the job REST resource on the JDK's built-in HTTP server through Jersey. startService picks
 * a factory by test mode, builds one JobServiceRESTfulImpl from it, and registers that instance
 * with Jackson JSON support under the given base URI. It then starts the server on its own thread
 * pool. stopService stops the server first and then disposes the same resource instance.
 */
package jalvirex.restful.host;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.DefaultFactory;
import jalvirex.TestFactory;
import jalvirex.core.Factory;
import jalvirex.exception.JalvirexException;
import jalvirex.restful.service.JobServiceRESTfulImpl;
import jalvirex.util.Config;

public class JobRESTfulService {
    private final Logger LOGGER = LoggerFactory.getLogger(JobRESTfulService.class);

    private HttpServer httpServer;
    /**
     * Kept as a field so stopService can dispose the exact instance that Jersey serves.
     */
    private JobServiceRESTfulImpl jobService;

    public void startService(String url) throws JalvirexException {
        try{
            Factory factory;
            // Test mode swaps in TestFactory, and the resource is built from whichever factory is
            // chosen here.
            if (Config.getInstance().isTestMode()) {
                factory = TestFactory.getInstance();
            } else {
                factory = DefaultFactory.getInstance();
            }
            jobService = new JobServiceRESTfulImpl(factory);

            URI baseUri = new URI(url);
            ResourceConfig config = new ResourceConfig();
            config.register(JacksonJsonProvider.class);
            config.registerInstances(jobService);

            // Passing false leaves the server unstarted, so the executor below can be attached;
            // the JDK server accepts an executor only before start.
            httpServer = JdkHttpServerFactory.createHttpServer(baseUri, config, false);
            // The pool is twice the processor count, so 4 processors give 8 request threads.
            httpServer.setExecutor(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2));
            httpServer.start();
        }catch (Exception e){
            LOGGER.error("start restful service failed.", e);
            // Callers get a fixed message, and the underlying cause, such as a URISyntaxException
            // from a bad URL, appears only in the log above.
            throw new JalvirexException("JobRESTfulService start failed.");
        }
    }

    public void stopService(){
        if (httpServer != null){
            // A delay of 0 closes the listener without waiting for exchanges in progress.
            httpServer.stop(0);
            // stop leaves the executor running; its worker threads end here.
            ((ExecutorService) httpServer.getExecutor()).shutdown();
            httpServer = null;
        }

        if (jobService != null){
            jobService.dispose();
            // With both fields cleared, a second stopService call, or one made before
            // startService, does nothing.
            jobService = null;
        }
    }
}
