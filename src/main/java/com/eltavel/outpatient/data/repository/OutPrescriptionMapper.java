package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.vo.prescription.WesternMedicinePrescriptionsVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OutPrescriptionMapper extends BaseMapper<OutPrescription> {

    List<WesternMedicinePrescriptionsVo> queryNotRefundWesternMedicinePrescriptions(@Param("tenantId") Integer tenantId, @Param("outpatientNo") String outpatientNo,
                                                                                   @Param("prescriptionType") Integer prescriptionType,
                                                                                   @Param("prescribingDepartmentId") Integer prescribingDepartmentId,
                                                                                   @Param("prescribingDoctorId") Integer prescribingDoctorId,
                                                                                   @Param("patientId") Integer patientId,
                                                                                   @Param("prescriptionClassifyType") Integer prescriptionClassifyType,
                                                                                   @Param("deliveryStatus") Integer deliveryStatus,
                                                                                   @Param("paymentStatus") Integer paymentStatus);
}
