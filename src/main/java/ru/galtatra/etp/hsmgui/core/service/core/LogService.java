/*
 * Contract for the action log. It records actions with category, user, time and arguments,
 * verifies a stored record, replaces the log key and finds the key active at a given time.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.etp.hsmgui.core.entities.core.KeyStorageEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.log.LogAction;

@Service
public interface LogService {

	/** Запись информации по выполненному действию. */
	Boolean logAction(LogAction category, String logline, 
			Boolean isAdmin, String userName, 
			Date time, List<String> args);

	/**
	 * Declares PayShield9000Exception and IOException, and returns a String result.
	 */
	String replaceKey(String cause) throws PayShield9000Exception, IOException;

	boolean verifyLog(LogTableEntity rec) throws Exception;

	/**
	 * The key is chosen by time, so records from different periods can map to different keys.
	 */
	KeyStorageEntity getActiveKey(Date time);
}
