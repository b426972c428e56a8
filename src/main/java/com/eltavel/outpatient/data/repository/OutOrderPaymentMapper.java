package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;

public interface OutOrderPaymentMapper extends BaseMapper<OutOrderPayment> {
}
