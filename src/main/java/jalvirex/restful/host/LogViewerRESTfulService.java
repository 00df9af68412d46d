/*
 * Hosts the log-viewer REST resource on the JDK HTTP server through Jersey, with Jersey's
 * multipart feature enabled and no JSON provider registered. startService builds and starts the
 * server at the given base URI, and stopService stops the server and its thread pool.
 */
package jalvirex.restful.host;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.exception.JalvirexException;
import jalvirex.restful.service.LogViewerServiceRESTfulImpl;

public class LogViewerRESTfulService {
    private final Logger LOGGER = LoggerFactory.getLogger(LogViewerRESTfulService.class);

    private HttpServer httpServer;

    public void startService(String url) throws JalvirexException {
        try{
            // The resource is not kept in a field; it lives only in the Jersey config, and
            // stopService deals only with the server.
            LogViewerServiceRESTfulImpl logService = new LogViewerServiceRESTfulImpl();

            URI baseUri = new URI(url);
            ResourceConfig config = new ResourceConfig();
            config.register(MultiPartFeature.class);
            config.registerInstances(logService);

            // The server is created unstarted so the fixed pool can be set before start, which the
            // JDK server requires.
            httpServer = JdkHttpServerFactory.createHttpServer(baseUri, config, false);
            // The pool is twice the processor count, for example 8 threads on 4 processors.
            httpServer.setExecutor(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2));
            httpServer.start();
        }catch (Exception e){
            LOGGER.error("start restful service failed.", e);
            // The cause is only logged, and callers see a JalvirexException with a fixed message.
            throw new JalvirexException("LogViewerRESTfulService start failed.");
        }
    }

    public void stopService(){
        if (httpServer != null){
            httpServer.stop(0);
            // stop leaves the executor running; its worker threads end here.
            ((ExecutorService) httpServer.getExecutor()).shutdown();
            // Nulling the field makes repeated stopService calls, or one made before start, fall
            // through.
            httpServer = null;
        }
    }
}
