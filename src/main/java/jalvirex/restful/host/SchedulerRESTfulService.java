/*
 * Hosts the scheduler-side REST API as one Jersey application on the JDK HTTP server. It serves
 * five resource instances: node registry, job scheduler, schedule planning, job time and execution
 * history. All five are built from the same factory, chosen by test mode. Only the planning
 * resource is kept in a field, because stopService disposes it after stopping the server; the
 * others live only in the Jersey config. Start failures are logged and rethrown unchanged.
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
import jalvirex.restful.service.JobExecuteHistoryServiceRESTfulImpl;
import jalvirex.restful.service.JobNodeRegistryRESTfulImpl;
import jalvirex.restful.service.JobSchedulerServiceRESTfulImpl;
import jalvirex.restful.service.JobTimeServiceRESTfulImpl;
import jalvirex.restful.service.SchedulePlanningServiceRESTfulImpl;
import jalvirex.util.Config;

public class SchedulerRESTfulService {
    private final Logger LOGGER = LoggerFactory.getLogger(SchedulerRESTfulService.class);

    private HttpServer httpServer;
    /**
     * Held so that stopService can dispose the same instance the server used.
     */
    private SchedulePlanningServiceRESTfulImpl schedulerPlanningService;

    public void startService(String url) throws Exception {
        try{
            Factory factory;
            // Test mode selects TestFactory, otherwise DefaultFactory, and all five resources
            // share the chosen one.
            if (Config.getInstance().isTestMode()) {
                factory = TestFactory.getInstance();
            } else {
                factory = DefaultFactory.getInstance();
            }
            // Several of these constructors declare JalvirexException; a failure here ends
            // startService before any server is created.
            JobNodeRegistryRESTfulImpl jobNodeRegistry = new JobNodeRegistryRESTfulImpl(factory);
            JobSchedulerServiceRESTfulImpl jobScheduleService = new JobSchedulerServiceRESTfulImpl(factory);
            schedulerPlanningService = new SchedulePlanningServiceRESTfulImpl(factory);
            JobTimeServiceRESTfulImpl jobTimeService = new JobTimeServiceRESTfulImpl(factory);
            JobExecuteHistoryServiceRESTfulImpl jobExecuteHistoryService = new JobExecuteHistoryServiceRESTfulImpl(factory);

            // Jackson turns the resources' model objects into JSON. Each instance is registered as
            // is, so Jersey serves these objects rather than creating its own.
            ResourceConfig config = new ResourceConfig();
            config.register(JacksonJsonProvider.class);
            config.registerInstances(jobNodeRegistry);
            config.registerInstances(jobScheduleService);
            config.registerInstances(schedulerPlanningService);
            config.registerInstances(jobTimeService);
            config.registerInstances(jobExecuteHistoryService);

            URI baseUri = new URI(url);
            // The server is created unstarted so the thread pool can be set first.
            httpServer = JdkHttpServerFactory.createHttpServer(baseUri, config, false);
            httpServer.setExecutor(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2));
            httpServer.start();
        }catch (Exception e){
            LOGGER.error("start restful service failed.", e);
            throw e;
        }
    }

    public void stopService(){
        if (httpServer != null){
            httpServer.stop(0);
            // stop leaves the executor running; its worker threads end here.
            ((ExecutorService) httpServer.getExecutor()).shutdown();
            httpServer = null;
        }

        // The planning service is disposed only after the server has been stopped, and nulling it
        // makes a repeated call do nothing.
        if (schedulerPlanningService != null){
            schedulerPlanningService.dispose();
            schedulerPlanningService = null;
        }
    }
}
