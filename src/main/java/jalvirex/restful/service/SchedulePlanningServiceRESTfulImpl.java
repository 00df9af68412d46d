/*
 * Exposes schedule planning over JAX-RS under /schedule_planning, turning each HTTP call into one
 * call on a SchedulePlanningServiceImpl and mapping the outcome to a status code with a JSON body.
 * The constructor starts that service and then a JobSessionUpdateThread that keeps job session
 * states current, and dispose stops both, so this instance owns their lifetimes. Each handler
 * checks its input first and answers 400 with an ErrorInfo, checks existence where an id is given
 * and answers 404, and turns every other exception into a 500 carrying the exception's toString.
 * Successful calls return 200, with an entity only from create, get and getAll.
 */
package jalvirex.restful.service;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvirex.core.Factory;
import jalvirex.exception.JalvirexException;
import jalvirex.model.ErrorInfo;
import jalvirex.model.SchedulePlanningInfo;
import jalvirex.model.SchedulePlanningStatus;
import jalvirex.restful.model.CheckInfo;
import jalvirex.restful.model.SchedulerIdInfo;
import jalvirex.scheduler.JobSessionUpdateThread;
import jalvirex.service.SchedulePlanningServiceImpl;

/**
 * restful service for schedule planning tasks.
 */
@Path("/schedule_planning")
public class SchedulePlanningServiceRESTfulImpl {
	private static final Logger LOGGER = LoggerFactory.getLogger(SchedulePlanningServiceRESTfulImpl.class);

	/**
	 * Created and started in the constructor; every handler delegates to it, and dispose stops it.
	 */
	private SchedulePlanningServiceImpl schedulePlanningService;
	/**
	 * Polls job nodes in the background while this instance lives; interrupted by dispose.
	 */
	private JobSessionUpdateThread jobStatusUpdateThread;

	public SchedulePlanningServiceRESTfulImpl(Factory factory) throws JalvirexException {

		schedulePlanningService = new SchedulePlanningServiceImpl(factory);
		// The service starts before the update thread is built, so if start throws, no thread is
		// created and the constructor fails with that exception.
		schedulePlanningService.start();

		// The thread receives the service but takes its providers from its own factory choice, not
		// from the factory passed to this constructor.
		this.jobStatusUpdateThread = new JobSessionUpdateThread(this.schedulePlanningService);
		this.jobStatusUpdateThread.start();
	}

	/**
	 * Stops the planning service, so its Quartz scheduler no longer fires the plans, and ends the
	 * session update thread.
	 */
	public void dispose() {
		// Thread.sleep throws at once if the interrupt flag is already set, so an interrupt that
		// lands during a refresh pass still ends the loop at the next sleep, unless something in
		// that pass clears the flag.
		jobStatusUpdateThread.interrupt();
		try {
			// A failed stop is only logged, so dispose does not throw; the thread has been
			// interrupted either way.
			schedulePlanningService.stop();
		} catch (JalvirexException e) {
			LOGGER.warn("stop schedule planning service failed.", e);
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response create(SchedulePlanningInfo schedulePlanningInfo) {

		// Filled only on success, with the id returned by the service's create.
		SchedulerIdInfo schedulerIdInfo = new SchedulerIdInfo();

		try {
			// The cron check runs before the general parameter check, so a bad cron gets its own
			// message even when other fields are also wrong. A null body makes this field access
			// throw, which lands in the 500 branch.
			if (SchedulePlanningInfo.isCronStringValid(schedulePlanningInfo.cron) == false) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "cron string invalid.";
				return Response.status(400).entity(errorInfo).build();
			}

			// CheckInfo carries ok and, when it is false, the message passed back to the caller.
			CheckInfo checkinfo = SchedulePlanningInfo.isParamsOverAll(schedulePlanningInfo);
			if (!checkinfo.ok) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = checkinfo.msg;
				return Response.status(400).entity(errorInfo).build();
			}
			schedulerIdInfo.scheduler_id = this.schedulePlanningService.create(schedulePlanningInfo);
			return Response.status(200).entity(schedulerIdInfo).build();
		} catch (Exception e) {
			// Catches any exception from validation or the service, so every failure inside the
			// handler becomes a 500 with an ErrorInfo body.
			LOGGER.error("scheduler service create error.", e);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.error = e.toString();
			return Response.status(500).entity(errorInfo).build();
		}
	}

	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response update(SchedulePlanningInfo schedulePlanningInfo) {

		try {
			// Validation mirrors create, but no existence lookup follows, so an unknown plan is
			// not turned into a 404 here; the outcome is left to the service's update.
			if (SchedulePlanningInfo.isCronStringValid(schedulePlanningInfo.cron) == false) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "cron string is invalid.";
				return Response.status(400).entity(errorInfo).build();
			}

			CheckInfo checkinfo = SchedulePlanningInfo.isParamsOverAll(schedulePlanningInfo);
			if (!checkinfo.ok) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = checkinfo.msg;
				return Response.status(400).entity(errorInfo).build();
			}
			this.schedulePlanningService.update(schedulePlanningInfo);
			// Success returns 200 with no entity.
			return Response.status(200).build();
		} catch (Exception e) {
			LOGGER.error("scheduler service update error.", e);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.error = e.toString();
			return Response.status(500).entity(errorInfo).build();
		}
	}

	@GET
	@Path("{schedulePlanningId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response get(@PathParam("schedulePlanningId") String schedulePlanningId) {

		try {
			// A blank id is answered with 400 before the service is queried.
			if (SchedulePlanningInfo.isNullOrEmpty(schedulePlanningId)) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning id is required.";
				return Response.status(400).entity(errorInfo).build();
			}

			SchedulePlanningInfo schedulePlanInfo = this.schedulePlanningService.get(schedulePlanningId);
			// The service reports a missing plan as null, which maps to 404.
			if (schedulePlanInfo == null) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning not exist.";
				return Response.status(404).entity(errorInfo).build();
			}

			return Response.status(200).entity(schedulePlanInfo).build();
		} catch (Exception e) {
			LOGGER.error("scheduler service get error.", e);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.error = e.toString();
			return Response.status(500).entity(errorInfo).build();
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response getAll() {

		try {
			List<SchedulePlanningInfo> schedulePlanningInfoList = this.schedulePlanningService.getAll();
			return Response.status(200).entity(schedulePlanningInfoList).build();
		} catch (Exception e) {
			LOGGER.error("scheduler service getall error.", e);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.error = e.toString();
			return Response.status(500).entity(errorInfo).build();
		}
	}

	@DELETE
	@Path("{schedulePlanningId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response remove(@PathParam("schedulePlanningId") String schedulePlanningId) {
		try {
			if (SchedulePlanningInfo.isNullOrEmpty(schedulePlanningId)) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning id is required.";
				return Response.status(400).entity(errorInfo).build();
			}

			// The lookup only decides between 404 and going ahead; the fetched plan is not used
			// further.
			if (this.schedulePlanningService.get(schedulePlanningId) == null) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning not exist.";
				return Response.status(404).entity(errorInfo).build();
			}

			this.schedulePlanningService.remove(schedulePlanningId);
			return Response.status(200).build();
		} catch (Exception e) {
			LOGGER.error("scheduler service delete error.", e);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.error = e.toString();
			return Response.status(500).entity(errorInfo).build();
		}
	}

	@PUT
	@Path("/pause/{schedulePlanningId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response pause(@PathParam("schedulePlanningId") String schedulePlanningId) {

		try {

			if (SchedulePlanningInfo.isNullOrEmpty(schedulePlanningId)) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning id is required.";
				return Response.status(400).entity(errorInfo).build();
			}

			SchedulePlanningInfo schedulePlanInfo = this.schedulePlanningService.get(schedulePlanningId);
			if (schedulePlanInfo == null) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning not exist.";
				return Response.status(404).entity(errorInfo).build();
			}

			// The status compare ignores case; a null status is not PAUSED, so the pause goes
			// ahead.
			if (SchedulePlanningStatus.PAUSED.equalsIgnoreCase(schedulePlanInfo.status)) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning is already in pause state.";
				return Response.status(400).entity(errorInfo).build();
			}

			this.schedulePlanningService.pause(schedulePlanningId);
			return Response.status(200).build();
		} catch (Exception e) {
			LOGGER.error("scheduler service pause error.", e);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.error = e.toString();
			return Response.status(500).entity(errorInfo).build();
		}
	}

	@PUT
	@Path("/resume/{schedulePlanningId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response resume(@PathParam("schedulePlanningId") String schedulePlanningId) {

		try {

			if (SchedulePlanningInfo.isNullOrEmpty(schedulePlanningId)) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning id is required.";
				return Response.status(400).entity(errorInfo).build();
			}

			SchedulePlanningInfo schedulePlanInfo = this.schedulePlanningService.get(schedulePlanningId);
			if (schedulePlanInfo == null) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning not exist.";
				return Response.status(404).entity(errorInfo).build();
			}

			// Only a plan whose status is PAUSED, in any case, may be resumed; a null or other
			// status gets 400.
			if (!SchedulePlanningStatus.PAUSED.equalsIgnoreCase(schedulePlanInfo.status)) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning is not in pause state.";
				return Response.status(400).entity(errorInfo).build();
			}

			this.schedulePlanningService.resume(schedulePlanningId);
			return Response.status(200).build();
		} catch (Exception e) {
			LOGGER.error("scheduler service resume error.", e);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.error = e.toString();
			return Response.status(500).entity(errorInfo).build();
		}
	}

	@PUT
	@Path("/trigger/{schedulePlanningId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response trigger(@PathParam("schedulePlanningId") String schedulePlanningId) {

		try {

			if (SchedulePlanningInfo.isNullOrEmpty(schedulePlanningId)) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning id is required.";
				return Response.status(400).entity(errorInfo).build();
			}

			// Triggering checks existence only, not status, so a paused plan can still be
			// triggered here.
			if (this.schedulePlanningService.get(schedulePlanningId) == null) {
				ErrorInfo errorInfo = new ErrorInfo();
				errorInfo.error = "schedule planning not exist.";
				return Response.status(404).entity(errorInfo).build();
			}

			this.schedulePlanningService.trigger(schedulePlanningId);
			return Response.status(200).build();
		} catch (Exception e) {
			LOGGER.error("scheduler service trigger error.", e);
			ErrorInfo errorInfo = new ErrorInfo();
			errorInfo.error = e.toString();
			return Response.status(500).entity(errorInfo).build();
		}
	}

}
