-- Creates the role and database of the dogis6 program on the local PostgreSQL (run as postgres).
SELECT 'CREATE ROLE dogis6 LOGIN PASSWORD ''dogis6''' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'dogis6')\gexec
SELECT 'CREATE DATABASE dogis6 OWNER dogis6' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'dogis6')\gexec
