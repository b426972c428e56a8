-- 门诊服务的表；启动时执行，已存在的表不变

-- 机构（系统服务维护，id 即租户ID）
CREATE TABLE IF NOT EXISTS sys_hospital (
    id INT PRIMARY KEY,
    name VARCHAR(100) NOT NULL
) DEFAULT CHARSET = utf8mb4;

-- 字典值（系统服务维护）
CREATE TABLE IF NOT EXISTS sys_dict_value (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT NOT NULL,
    type VARCHAR(64) NOT NULL,
    value VARCHAR(64) NOT NULL,
    label VARCHAR(100) NOT NULL,
    description VARCHAR(255),
    UNIQUE KEY uk_dict (tenant_id, type, value)
) DEFAULT CHARSET = utf8mb4;

-- 门诊挂号（就诊）记录
CREATE TABLE IF NOT EXISTS out_admission (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    outpatient_no VARCHAR(64),
    order_no VARCHAR(64),
    medical_record_no VARCHAR(64),
    patient_id INT,
    patient_name VARCHAR(64),
    patient_sex VARCHAR(8),
    patient_age INT,
    patient_card_no VARCHAR(32),
    phone VARCHAR(32),
    hospital_name VARCHAR(100),
    dept_id INT,
    dept_name VARCHAR(64),
    doctor_id INT,
    doctor_name VARCHAR(64),
    status INT,
    source VARCHAR(8),
    operator_source VARCHAR(8),
    medical_type VARCHAR(8),
    medical_outpatient_type VARCHAR(16),
    outpatient_type VARCHAR(16),
    insuplc_admdvs VARCHAR(16),
    reservation_id INT,
    wait_no INT,
    reg_time DATETIME,
    visit_time DATETIME,
    cancel_time DATETIME,
    remark VARCHAR(255),
    create_id INT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_id INT,
    update_name VARCHAR(64),
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_outpatient_no (outpatient_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊订单
CREATE TABLE IF NOT EXISTS out_order (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    order_no VARCHAR(64),
    pay_order_no VARCHAR(64),
    outpatient_no VARCHAR(64),
    prescription_no VARCHAR(64),
    order_type INT,
    order_entry_name VARCHAR(64),
    patient_id INT,
    patient_name VARCHAR(64),
    patient_card_no VARCHAR(32),
    phone VARCHAR(32),
    medical_record_no VARCHAR(64),
    order_amount DECIMAL(12, 2),
    actual_other_payment DECIMAL(12, 2),
    amount DECIMAL(12, 2),
    total_amount DECIMAL(12, 2),
    actual_payment DECIMAL(12, 2),
    credit_amount DECIMAL(12, 2),
    refund_amount DECIMAL(12, 2),
    payment_status INT,
    delivery_status INT,
    status INT,
    source VARCHAR(8),
    settle_type_code VARCHAR(16),
    settle_type_name VARCHAR(64),
    number_charges INT,
    invoice_no VARCHAR(64),
    invoice_time DATETIME,
    dispense_date_time VARCHAR(32),
    reg_time DATETIME,
    remark VARCHAR(255),
    create_id INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_id INT,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_order_no (order_no),
    KEY idx_prescription_no (prescription_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊输液单（一种药品的一次执行）
CREATE TABLE IF NOT EXISTS out_infusion_of_fluids (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    outpatient_no VARCHAR(64),
    prescription_no VARCHAR(64),
    group_no INT,
    exec_count INT,
    total_exec_count INT,
    drug_id VARCHAR(64),
    drug_name VARCHAR(100),
    drug_spec VARCHAR(100),
    single_dose DECIMAL(12, 4),
    dose_unit_code VARCHAR(32),
    dose_unit_name VARCHAR(32),
    usage_code VARCHAR(32),
    usage_name VARCHAR(64),
    dripping_velocity VARCHAR(32),
    frequency_code VARCHAR(32),
    frequency_name VARCHAR(64),
    frequency_convert DECIMAL(10, 4),
    medication_days INT,
    patient_id INT,
    patient_name VARCHAR(64),
    patient_age INT,
    gender_code VARCHAR(8),
    gender_name VARCHAR(8),
    visit_dept_id INT,
    visit_dept_name VARCHAR(64),
    visit_doctor_id INT,
    visit_doctor_name VARCHAR(64),
    status VARCHAR(8),
    dispen_medicine_id INT,
    dispen_medicine_name VARCHAR(64),
    checker_id INT,
    checker_name VARCHAR(64),
    create_id INT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_outpatient_prescription (outpatient_no, prescription_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊输液单操作记录
CREATE TABLE IF NOT EXISTS out_infusion_of_fluids_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    prescription_no VARCHAR(64),
    group_no INT,
    operation_code VARCHAR(8),
    operation_name VARCHAR(64),
    create_id INT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

-- 门诊病历诊断
CREATE TABLE IF NOT EXISTS out_medical_record_diagnosis (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    patient_id INT,
    outpatient_no VARCHAR(64),
    medical_diagnosis_type INT,
    diagnostic_type INT,
    is_susiected INT,
    diagnosis VARCHAR(255),
    icd_code VARCHAR(64),
    hs_diagnosis VARCHAR(255),
    hs_icd_code VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_outpatient_no (outpatient_no)
) DEFAULT CHARSET = utf8mb4;

-- 医保结算信息
CREATE TABLE IF NOT EXISTS out_hs_settlement_info (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    setl_id VARCHAR(64),
    mdtrt_id VARCHAR(64),
    psn_no VARCHAR(64),
    psn_name VARCHAR(64),
    psn_type VARCHAR(16),
    psn_cert_type VARCHAR(16),
    certno VARCHAR(32),
    insutype VARCHAR(16),
    med_type VARCHAR(16),
    mdtrt_cert_type VARCHAR(16),
    setl_time VARCHAR(32),
    medfee_sumamt DECIMAL(12, 2),
    fulamt_ownpay_amt DECIMAL(12, 2),
    overlmt_selfpay DECIMAL(12, 2),
    preselfpay_amt DECIMAL(12, 2),
    inscp_scp_amt DECIMAL(12, 2),
    fund_pay_sumamt DECIMAL(12, 2),
    acct_pay DECIMAL(12, 2),
    psn_cash_pay DECIMAL(12, 2),
    balc DECIMAL(12, 2),
    insuplc_admdvs VARCHAR(16),
    dise_codg VARCHAR(64),
    dise_name VARCHAR(255),
    setldetail TEXT,
    settlment_status VARCHAR(8),
    refd_setl_flag INT,
    setl_list_id TEXT,
    upload_status VARCHAR(8),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_setl_id (setl_id)
) DEFAULT CHARSET = utf8mb4;
