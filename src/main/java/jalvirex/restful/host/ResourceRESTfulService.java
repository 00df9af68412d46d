/*
 * Hosts the resource REST service on the JDK HTTP server through Jersey, with both multipart and
 * Jackson JSON enabled. startService builds and starts the server at the given URL, and
 * stopService stops the server and its thread pool. Unlike the job and log-viewer hosts, a start
 * failure is logged and the original exception is rethrown unchanged.
 */
package jalvirex.restful.host;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.restful.service.ResourceServiceRESTfulImpl;

public class ResourceRESTfulService {
    private final Logger LOGGER = LoggerFactory.getLogger(ResourceRESTfulService.class);

    private HttpServer httpServer;

    public void startService(String url) throws Exception {
        try{
            // A new instance is built on each startService call and is reachable only through the
            // Jersey config.
            ResourceServiceRESTfulImpl resourceService = new ResourceServiceRESTfulImpl();
            ResourceConfig config = new ResourceConfig();
            config.register(MultiPartFeature.class);
            config.register(JacksonJsonProvider.class);
            config.registerInstances(resourceService);

            URI baseUri = new URI(url);
            // Passing false keeps the server stopped until the executor is set, which the JDK
            // server accepts only before start.
            httpServer = JdkHttpServerFactory.createHttpServer(baseUri, config, false);
            // The pool is twice the processor count.
            httpServer.setExecutor(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2));
            httpServer.start();
        }catch (Exception e){
            LOGGER.error("start restful service failed.", e);
            // The same exception is rethrown, so a URISyntaxException from a bad URL reaches the
            // caller as is.
            throw e;
        }
    }

    public void stopService(){
        if (httpServer != null){
            httpServer.stop(0);
            // stop leaves the executor running; its worker threads end here.
            ((ExecutorService) httpServer.getExecutor()).shutdown();
            // Nulling the field lets a repeated stopService call do nothing.
            httpServer = null;
        }
    }
}
