/*
 * Provides BaseMapper CRUD for ReservationEntity, with no queries of its own.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.reservation.ReservationEntity;

public interface ReservationMapper extends BaseMapper<ReservationEntity> {
}
