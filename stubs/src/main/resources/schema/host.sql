-- Host-side tables of the platform stand-in (orgs, org views and structure, clouds and apps, form metadata rows,
-- account book types and account books, user settings).
-- Run once by the DB stand-in after schema/param.sql.

-- FMASTERID (the org's master id) is always the org's own id here: a computed column, so inserts leave it out
-- (the bos_org metadata marks masterid dbIgnore, so saves do too).
CREATE TABLE IF NOT EXISTS T_ORG_ORG (
    FID BIGINT PRIMARY KEY,
    FNUMBER VARCHAR(100),
    FNAME VARCHAR(255),
    FENABLE BOOLEAN DEFAULT TRUE,
    FMASTERID BIGINT GENERATED ALWAYS AS (FID)
);

CREATE TABLE IF NOT EXISTS T_ORG_VIEWSCHEMA (
    FID BIGINT PRIMARY KEY,
    FNUMBER VARCHAR(50),
    FNAME VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS T_ORG_STRUCTURE (
    FID BIGINT PRIMARY KEY,
    FORGID BIGINT,
    FPARENTID BIGINT DEFAULT 0,
    FVIEWID BIGINT,
    FISLEAF CHAR(1) DEFAULT '1',
    FLONGNUMBER VARCHAR(255),
    FSORTCODE VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS T_META_BIZCLOUD (
    FID VARCHAR(36) PRIMARY KEY,
    FNUMBER VARCHAR(100),
    FNAME VARCHAR(255)
);

-- FDEPLOYSTATUS '2' = deployed; FBIZCLOUDID is the app's cloud (T_META_BIZCLOUD); FMASTERID the app an
-- extension app extends (blank for an original app).
CREATE TABLE IF NOT EXISTS T_META_BIZAPP (
    FID VARCHAR(36) PRIMARY KEY,
    FNUMBER VARCHAR(100),
    FNAME VARCHAR(255),
    FORGFUNC VARCHAR(50),
    FDEPLOYSTATUS CHAR(1) DEFAULT '2',
    FBIZCLOUDID VARCHAR(36),
    FMASTERID VARCHAR(36)
);

-- One row per form: its app and model type ('DynamicFormModel' for a plain dynamic form).
CREATE TABLE IF NOT EXISTS T_META_FORMDESIGN (
    FID VARCHAR(36) PRIMARY KEY,
    FNUMBER VARCHAR(100),
    FBIZAPPID VARCHAR(36),
    FMODELTYPE VARCHAR(50)
);

-- Bill types; FBILLFORMID is the bill form (T_META_FORMDESIGN) they type.
CREATE TABLE IF NOT EXISTS T_BAS_BILLTYPE (
    FID BIGINT PRIMARY KEY,
    FNUMBER VARCHAR(100),
    FNAME VARCHAR(255),
    FBILLFORMID VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS T_BD_ACCOUNTBOOKSTYPE (
    FID BIGINT PRIMARY KEY,
    FNUMBER VARCHAR(100),
    FNAME VARCHAR(255),
    FENABLE CHAR(1) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS T_BD_ACCOUNTBOOKS (
    FID BIGINT PRIMARY KEY,
    FNUMBER VARCHAR(100),
    FNAME VARCHAR(255),
    FENABLE CHAR(1) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS T_BAS_USERCONFIG (
    FUSERID BIGINT,
    FKEY VARCHAR(255),
    FVALUE VARCHAR,
    PRIMARY KEY (FUSERID, FKEY)
);

-- The form metadata rows of the parameter module's own forms.
MERGE INTO T_META_FORMDESIGN (FID, FNUMBER, FBIZAPPID, FMODELTYPE) KEY (FID) VALUES
    ('bos_param_console', 'bos_param_console', 'bos', 'DynamicFormModel'),
    ('bos_customparam_view', 'bos_customparam_view', 'bos', 'DynamicFormModel'),
    ('bos_publicparametertpl', 'bos_publicparametertpl', 'bos', 'ParameterFormModel');

-- The languages of the platform; FENABLE '1' = enabled.
CREATE TABLE IF NOT EXISTS T_INTE_LANG (
    FNUMBER VARCHAR(20) PRIMARY KEY,
    FNAME VARCHAR(100),
    FENABLE CHAR(1) DEFAULT '1',
    FSEQ INT DEFAULT 0
);
MERGE INTO T_INTE_LANG (FNUMBER, FNAME, FENABLE, FSEQ) KEY (FNUMBER) VALUES
    ('zh_CN', '简体中文', '1', 1), ('en_US', 'English', '1', 2), ('zh_TW', '繁體中文', '0', 3);

-- Design metadata of entities: their app, model type, number and name fields, names per language, and data.
CREATE TABLE IF NOT EXISTS T_META_MAINENTITYINFO (
    FID VARCHAR(100) PRIMARY KEY,
    FBIZAPPID VARCHAR(36),
    FISTEMPLATE CHAR(1) DEFAULT '0',
    FMODELTYPE VARCHAR(50),
    FNUMBERFIELDKEY VARCHAR(50) DEFAULT ' ',
    FNAMEFIELDKEY VARCHAR(50) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS T_META_MAINENTITYINFO_L (
    FID VARCHAR(100),
    FLOCALEID VARCHAR(20),
    FNAME VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS T_META_ENTITY (
    FNUMBER VARCHAR(100),
    FTYPE INT DEFAULT 20,
    FDATA VARCHAR
);
