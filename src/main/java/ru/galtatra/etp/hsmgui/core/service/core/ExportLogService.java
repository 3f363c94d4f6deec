/*
 * Spring-annotated contract with one argument-free log export operation.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import org.springframework.stereotype.Service;

@Service
public interface ExportLogService {
	
	public void exportLog() throws Exception;
}
