package com.elnoto.api.controllers;

import com.elnoto.api.json.CollectionRequest;
import com.elnoto.api.json.CollectionResponse;
import com.elnoto.api.json.JsonResponse;
import com.elnoto.config.RAConfigService;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.utils.MessageUtils;
import com.elnoto.v2.discovery.RaDiscoveryClass;
import com.elnoto.v2.fastpolling.RecordingAgentFastPoll;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;

import org.apache.log4j.Logger;

@WebServlet(urlPatterns="/collect/*")
public class CollectionController extends Controller {

	private Logger log = CustomLoggerAwareLogger.getLogger(CollectionController.class);

	@Inject private RecordingAgentFastPoll fastPoll;
	@Inject private RAConfigService configService;
	@Inject
	private RecordingAgentFastPoll recordingAgentFastPoll;
	@Inject
	private RaDiscoveryClass raDiscoveryClass;

	@Api
	public CollectionResponse full(CollectionCommand cmd) {
		CollectionResponse res = new CollectionResponse();
		try {
			// Collection is triggered before the read, so the call below runs even when the stored
			// value turns out to be missing.
			raDiscoveryClass.startCollection();
			// The reset flag from the command is passed straight into the read; the fast-poll
			// wrapper returns the send with any recorded exception attached.
			RecordingAgentV2 raV2 = fastPoll
					.addExceptionToSendIfThereWasOne(configService.getRecentRASend(cmd.shouldReset()));
			res.addCollectionData(raV2);
		} catch(ConfigDao.ValueNotInDBException dbe) {
			log.warn(MessageUtils.message("controller.collection.warn.db"),dbe);
			res.setNoData();
		} catch(ClassNotFoundException|SQLException e) {
			log.error(MessageUtils.message("controller.collection.error.execute"),e);
			res.setError(MessageUtils.message("controller.collection.error.execute"));
		}
		return res;
	}

	@Api
	public JsonResponse start() {
		JsonResponse res = new JsonResponse();
		raDiscoveryClass.startCollection();
		return res;
	}

	@Api
	public CollectionResponse getCurrent(CollectionCommand cmd) {
		CollectionResponse res = new CollectionResponse();
		try {
			RecordingAgentV2 raV2 = recordingAgentFastPoll.addExceptionToSendIfThereWasOne(configService.getRecentRASend(cmd.shouldReset()));
			res.addCollectionData(raV2);
		} catch(ConfigDao.ValueNotInDBException dbe) {
			log.warn(MessageUtils.message("controller.collection.warn.db"),dbe);
			res.setNoData();
		} catch(ClassNotFoundException|SQLException e) {
			log.error(MessageUtils.message("controller.collection.error.execute"),e);
			res.setError(MessageUtils.message("controller.collection.error.execute"));
		}
		return res;
	}

	/**
	 * beforeValidate replaces a missing request body with an empty CollectionRequest, so
	 * shouldReset never dereferences null and falls back to that object's default reset value.
	 */
	public static class CollectionCommand extends Command<CollectionRequest> {
		public void beforeValidate() {
			if(validatedRequest == null) {
				validatedRequest = new CollectionRequest();
			}
		}

		@Validation
		boolean shouldReset() {
			return validatedRequest.getReset();
		}
	}

}
