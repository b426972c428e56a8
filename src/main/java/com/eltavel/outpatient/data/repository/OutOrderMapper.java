package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.order.OutOrder;

public interface OutOrderMapper extends BaseMapper<OutOrder> {
}
