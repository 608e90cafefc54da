-- Example boot rows of mvss_admin, the master's database.
INSERT INTO local_parameters VALUES
    ('boot', 'system', 'node_type', 'master'),
    ('boot', 'system', 'system_configuration', 'standalone'),
    ('boot', 'system', 'redundancy_state', 'primary');
INSERT INTO signature VALUES (1, '2026-01-01 00:00:00', '2026-01-01 00:00:00', '2026-01-01 00:00:00');
INSERT INTO replica_version VALUES
    ('signature', 1, 1, '2026-01-01 00:00:00', 1, '2026-01-01 00:00:00');
