-- Creates the role and databases of the dogis6 program (dogis6_test for the tests) on the local PostgreSQL; run as postgres.
SELECT 'CREATE ROLE dogis6 LOGIN PASSWORD ''dogis6''' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'dogis6')\gexec
SELECT 'CREATE DATABASE dogis6 OWNER dogis6' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'dogis6')\gexec
SELECT 'CREATE DATABASE dogis6_test OWNER dogis6' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'dogis6_test')\gexec
