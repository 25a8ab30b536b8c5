--liquibase formatted sql

--changeset dogis6:1
CREATE TABLE ${dataschema}.bookmark (
    key varchar(255) PRIMARY KEY,
    application varchar(255) NOT NULL,
    title varchar(255),
    description text,
    value text NOT NULL,
    groupid varchar(255),
    user_cre varchar(255),
    use_count integer,
    stamp_cre timestamp,
    stamp_upd timestamp,
    last_used timestamp
);

--changeset dogis6:2
CREATE TABLE ${dataschema}.secured_resource (
    resource_name varchar(255) PRIMARY KEY,
    resource_type varchar(64) NOT NULL
);
CREATE TABLE ${dataschema}.organization (
    code varchar(64) PRIMARY KEY,
    name varchar(255) NOT NULL
);
CREATE TABLE ${dataschema}.user_authority (
    user_id varchar(255) NOT NULL,
    resource_name varchar(255) NOT NULL REFERENCES ${dataschema}.secured_resource (resource_name),
    data_editable boolean,
    geometry_editable boolean,
    PRIMARY KEY (user_id, resource_name)
);
