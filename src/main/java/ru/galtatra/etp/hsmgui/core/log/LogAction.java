package ru.galtatra.etp.hsmgui.core.log;

/**
 * Перечисление действий пользователя для записи в журнал
 */
public enum LogAction {
    //Действия с пользователем
    LOGIN("Вход в систему"),
    LOGOUT("Выход из системы"),
    //Действия с журналом
    LOG_KEY_CREATE("Создание ключа подписи логов"),
    //Действия с корневыми сертификатами
    EMV_ROOT_CERTIFICATE_CREATE("Создание корневого EMV сертификата"),
    //Действия с подчиненными сертификатами
    EMV_DEP_CERTIFICATE_CREATE("Создание подчиненного EMV сертификата"),
    EMV_CERTIFICATE_DOWNLOAD("Выгрузка EMV сертификата"),
    //Действия с X509 корневыми серитфикатами
    X509_ROOT_CERTIFICATE_CREATE("Создание корневого X509 сертификата"),
    //Действия с подчиненными сертификатами
    X509_DEP_CERTIFICATE_CREATE("Создание подчиненного X509 сертификата"),
    X509_CERTIFICATE_DOWNLOAD("Выгрузка X509 сертификата"),
    //Функции с CRL
    X509_CRL_CREATE("Создание CRL для X509 сертификата"),
    X509_CSR_CREATE("Создание CSR для X509 сертификата"),
    X509_CERTIFICATE_REVOKE("Отзыв подчиненного X509 сертификата"),
    X509_CERTIFICATE_IMPORT("Импорт X509 сертификата"),
    X509_CRL_IMPORT("Импорт CRL для X509 сертификата"),
    /**
     * The lone semicolon ends the constant list so new actions can be appended above it without
     * editing separators.
     */
    ;

    /**
     * Each constant carries a fixed human-readable label used when writing the journal; the label
     * is set once in the constructor and never changed here.
     */
    private String action;

    LogAction(String action) {
        this.action = action;
    }

    /**
     * Returns the label text for the journal entry, not the constant name.
     */
    public String getAction() {
        return action;
    }
}
