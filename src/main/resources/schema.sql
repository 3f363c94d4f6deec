CREATE TABLE IF NOT EXISTS certificate (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cn VARCHAR(255),
    country VARCHAR(255),
    city VARCHAR(255),
    company VARCHAR(255),
    department VARCHAR(255),
    email VARCHAR(255),
    cert_data VARBINARY(65535),
    private_key VARBINARY(65535),
    creation_date TIMESTAMP,
    valid_from TIMESTAMP,
    expiry_date TIMESTAMP,
    serial_number VARCHAR(255),
    key_id VARCHAR(255),
    status INT NOT NULL,
    parent_cert_id BIGINT,
    level INT NOT NULL
);

CREATE TABLE IF NOT EXISTS cert_request (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cn VARCHAR(255),
    country VARCHAR(255),
    city VARCHAR(255),
    company VARCHAR(255),
    department VARCHAR(255),
    email VARCHAR(255),
    key_id VARCHAR(255),
    status INT NOT NULL,
    request_data VARBINARY(65535),
    private_key VARBINARY(65535),
    creation_date TIMESTAMP,
    parent_cert_id BIGINT
);

CREATE TABLE IF NOT EXISTS crl (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    creation_date TIMESTAMP,
    this_update TIMESTAMP,
    next_update TIMESTAMP,
    crl_data VARBINARY(1048576),
    issuer_cert_id BIGINT,
    level INT NOT NULL
);

CREATE TABLE IF NOT EXISTS crl_entry (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cert_id BIGINT,
    crl_id BIGINT,
    serial_number VARCHAR(255),
    revocation_date TIMESTAMP,
    reason INT NOT NULL,
    comment VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS setting (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    setting_value VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    login VARCHAR(255) NOT NULL UNIQUE,
    email VARCHAR(255),
    password VARCHAR(255),
    active INT NOT NULL,
    password_changed TIMESTAMP
);

CREATE TABLE IF NOT EXISTS user_role (
    user_id BIGINT NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    role_id BIGINT NOT NULL REFERENCES role (id),
    PRIMARY KEY (user_id, role_id)
);

CREATE TABLE IF NOT EXISTS password_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    password VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS key_storage (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    des_key VARCHAR(255) NOT NULL,
    kcv VARCHAR(255),
    dated TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS log_table (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    action VARCHAR(255),
    log_line VARCHAR(4096),
    is_admin BOOLEAN,
    user_name VARCHAR(255),
    log_time TIMESTAMP,
    exported INT NOT NULL,
    mac VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS emv_certificate (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    type INT,
    serial_number INT,
    parent_cert_id BIGINT REFERENCES emv_certificate (id),
    key_id VARCHAR(255),
    rid VARCHAR(10),
    ca_index VARCHAR(2),
    expiry_date VARCHAR(4),
    issuer_id VARCHAR(8),
    key_length INT NOT NULL,
    exponent INT NOT NULL,
    modulus VARBINARY(1024),
    private_key VARBINARY(4096),
    certificate VARBINARY(1024),
    remainder VARBINARY(1024)
);
