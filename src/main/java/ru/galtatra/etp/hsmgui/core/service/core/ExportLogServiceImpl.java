/*
 * Writes each journal record not yet exported as one pipe-separated info line (id, time, action,
 * user, admin flag, text, MAC) to a fixed named logger, then flags the record exported.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.repository.core.LogTableEntityRepository;

/**
 * Выгрузка журнала: каждая невыгруженная запись - одна строка логгера журнала; куда она попадет,
 * решает настройка журналирования развертывания
 */
@Service
public class ExportLogServiceImpl implements ExportLogService {

	private static final Logger journal = LoggerFactory.getLogger("ru.galtatra.etp.hsmgui.core.journal");

	@Autowired
	private LogTableEntityRepository logTableEntityRepository;

	@Override
	public void exportLog() throws Exception {
		for (LogTableEntity rec : logTableEntityRepository.findNotExportedLogs()) {
			journal.info("{}|{}|{}|{}|{}|{}|{}", rec.getId(), rec.getLogTime(), rec.getAction(), rec.getUserName(),
					rec.getIsAdmin(), rec.getLogLine(), rec.getMac());
			// The line is written before the flag is saved, one record at a time. If a save fails,
			// that record is written again on the next run, while earlier records stay exported.
			rec.setExported(1);
			logTableEntityRepository.save(rec);
		}
	}
}
