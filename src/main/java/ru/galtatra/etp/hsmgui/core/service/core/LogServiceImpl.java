/*
 * Each journal record carries a MAC that a PayShield9000 HSM computes over the record's fields,
 * using the stored key that getActiveKey returns for the record's time. verifyLog recomputes the
 * MAC the same way and compares it with the stored one. replaceKey generates and stores a new key
 * and journals its creation. The HSM address, port and LMK variant are read from settings on every
 * call.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.galtatra.common.crypto.payshield9000.PayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.etp.hsmgui.core.entities.core.KeyStorageEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.core.KeyStorageEntityRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.LogTableEntityRepository;

/**
 * Журнал, подписанный MAC: ключ DES хранится под LMK, MAC вычисляет HSM
 */
@Service
public class LogServiceImpl implements LogService {

	private final Logger logger = LoggerFactory.getLogger(LogServiceImpl.class);

	@Autowired
	private KeyStorageEntityRepository keyStorageEntityRepository;
	@Autowired
	private LogTableEntityRepository logTableEntityRepository;
	@Autowired
	private SettingService settingService;

	/** Запись в журнал; false, если на момент time нет действующего ключа */
	@Override
	public Boolean logAction(LogAction category, String logline, Boolean isAdmin, String userName, Date time,
			List<String> args) {
		KeyStorageEntity key = getActiveKey(time);
		if (key == null) {
			return false;
		}
		LogTableEntity rec = new LogTableEntity();
		rec.setAction(category);
		// String.format runs only when args is given, so a logline containing a literal % is
		// stored unchanged when args is null.
		rec.setLogLine((args == null) ? logline : String.format(logline, args.toArray()));
		rec.setIsAdmin(isAdmin);
		rec.setUserName(userName);
		rec.setLogTime(new Timestamp(time.getTime()));
		rec.setExported(0);
		try {
			// The MAC covers the fields joined by macData. If the HSM fails, the error is logged,
			// the record is not saved and the method returns false.
			rec.setMac(hsm().generateMac(key.getDesKey(), macData(rec)));
		} catch (PayShield9000Exception e) {
			logger.error("", e);
			return false;
		}
		logTableEntityRepository.save(rec);
		return true;
	}

	/** Новый ключ подписи журнала; возвращает его контрольное значение */
	@Override
	public String replaceKey(String cause) throws PayShield9000Exception {
		// key[0] is stored as the DES key and key[1] as its check value.
		String[] key = hsm().generateKey();
		KeyStorageEntity keyStorageEntity = new KeyStorageEntity();
		keyStorageEntity.setDesKey(key[0]);
		keyStorageEntity.setKcv(key[1]);
		keyStorageEntity.setDated(new Timestamp(System.currentTimeMillis()));
		keyStorageEntityRepository.save(keyStorageEntity);
		// The creation entry is timed with the key's own Dated timestamp, and isAdmin and userName
		// are null.
		logAction(LogAction.LOG_KEY_CREATE, cause, null, null, keyStorageEntity.getDated(), null);
		return key[1];
	}

	/** MAC записи, вычисленный заново под ключом на момент записи, совпадает с сохраненным */
	@Override
	public boolean verifyLog(LogTableEntity rec) throws Exception {
		KeyStorageEntity key = getActiveKey(rec.getLogTime());
		// If no key exists for the record's time, the result is false without calling the HSM; HSM
		// errors propagate here rather than returning false.
		return (key != null) && hsm().generateMac(key.getDesKey(), macData(rec)).equals(rec.getMac());
	}

	@Override
	public KeyStorageEntity getActiveKey(Date time) {
		return keyStorageEntityRepository.findKeyByDate(time).orElse(null);
	}

	private PayShield9000 hsm() {
		// A new client is created per call, so changed settings apply to the next operation.
		return new PayShield9000(settingService.getSettingValue(Setting.HSM_ADDRESS),
				settingService.getSettingValue(Setting.HSM_PORT), settingService.getSettingValue(Setting.VARIANT_LMK));
	}

	/** Подписываемое содержимое записи */
	private byte[] macData(LogTableEntity rec) {
		// A null isAdmin or userName is joined as the text "null", and the time enters as epoch
		// milliseconds, so verifyLog matches only if it sees exactly these values again.
		return String.join("|", String.valueOf(rec.getAction()), rec.getLogLine(), String.valueOf(rec.getIsAdmin()),
				rec.getUserName(), String.valueOf(rec.getLogTime().getTime())).getBytes(StandardCharsets.UTF_8);
	}
}
