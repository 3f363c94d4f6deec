INSERT INTO role (name) VALUES ('admin'), ('operator');

INSERT INTO setting (name, setting_value) VALUES
    ('HSM_ADDRESS', NULL),
    ('HSM_PORT', NULL),
    ('CA_LEVEL', NULL),
    ('OFFICERS_REQUIRED', NULL),
    ('CRL_DISTR_POINT_PATH', NULL),
    ('LMK_ID', NULL),
    ('EXPIRE_WARNING_CERT', NULL),
    ('EXPIRE_WARNING_CRL', NULL);
