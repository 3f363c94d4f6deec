package ru.galtatra.etp.hsmgui.core.log;

/**
 * Пользовательское сообщение о совершаемых НСИ действиях
 */

public interface AuditMessage {
    /**
     * Возвращает сообщение для журнала НСИ
     * @return текст сообщения для журнала НСИ
     */
    String getAuditMessage();
}
