-- 系统服务维护的基础数据：租户 1 的机构与输液单用到的字典（已存在的不变）
INSERT IGNORE INTO sys_hospital (id, name) VALUES (1, '门诊示例医院');

INSERT IGNORE INTO sys_dict_value (tenant_id, type, value, label, description) VALUES
(1, 'we_medicine_usage', '1', '静脉滴注', NULL),
(1, 'we_medicine_usage', '2', '静脉注射', NULL),
(1, 'usage_unit', 'ml', '毫升', NULL),
(1, 'usage_unit', 'mg', '毫克', NULL),
(1, 'usage_unit', 'g', '克', NULL),
(1, 'we_medicine_frequency', 'qd', '每日一次', '1'),
(1, 'we_medicine_frequency', 'bid', '每日两次', '2'),
(1, 'we_medicine_frequency', 'qod', '隔日一次', '0.5');
