-- Example boot rows of mvss for one edge node whose master broker runs on this machine.
INSERT INTO local_parameters VALUES
    ('boot', 'system', 'replica_id', '1'),
    ('boot', 'system', 'node_type', 'edge'),
    ('boot', 'system', 'role', 'primary'),
    ('boot', 'system', 'master_ip_address', '127.0.0.1'),
    ('boot', 'system', 'system_configuration', 'standalone'),
    ('boot', 'system', 'replica_number', '1'),
    ('boot', 'system', 'sds_protocol', 'tcp'),
    ('boot', 'system', 'redundancy_state', 'primary');
INSERT INTO signature VALUES (1, '2026-01-01 00:00:00', '2026-01-01 00:00:00', '2026-01-01 00:00:00');
INSERT INTO replica_version VALUES
    ('signature', 1, 1, '2026-01-01 00:00:00', 1, '2026-01-01 00:00:00');
