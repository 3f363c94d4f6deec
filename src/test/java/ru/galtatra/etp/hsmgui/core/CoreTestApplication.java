package ru.galtatra.etp.hsmgui.core;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Конфигурация вызывающей стороны (веб-интерфейса) для тестов и примера: ядро над H2 в памяти,
 * настройки в application.properties
 */
@SpringBootApplication
public class CoreTestApplication {
}
