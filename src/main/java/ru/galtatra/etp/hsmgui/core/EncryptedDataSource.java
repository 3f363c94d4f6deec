package ru.galtatra.etp.hsmgui.core;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.Closeable;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Класс позволяет хранить JDBC-пароль HikariCP в зашифрованном виде.</p>
 */
public class EncryptedDataSource
	extends HikariDataSource
	implements DataSource, Closeable
{
		
	private static final Logger LOGGER= LoggerFactory.getLogger(EncryptedDataSource.class);
	
	
	/**
	 * Конструктор
	 */
	public EncryptedDataSource() {
	}
	
	/**
	 * The configuration is handed to the Hikari base class. Any password it holds does not pass
	 * through the decrypting setPassword below.
	 */
	public EncryptedDataSource(HikariConfig configuration) {
		super(configuration);
	}
		
	
	/**
	 * Переопределение метода для расшифровки пароля; при ошибке расшифровки пароль сбрасывается в null
	 */
	@Override
	public void setPassword(String password)  {
		char[] KEY = "KEY_PLACEHOLDER_".toCharArray();
		char[] IV = "IV_PLACEHOLDER__".toCharArray();

		// Any exception from decryption is swallowed and the password becomes null. A wrong
		// ciphertext therefore shows up only when the pool tries to connect.
		try {			
			super.setPassword(Encryptor.decrypt(KEY, IV,  password));
		}
		catch (Exception e) {
			super.setPassword(null);
		}
	}

	
}
