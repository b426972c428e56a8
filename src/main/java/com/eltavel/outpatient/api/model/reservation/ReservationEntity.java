/*
 * Maps only the id and status columns of out_reservation, so inserts, reads and updates through
 * this type touch just those two columns.
 */
package com.eltavel.outpatient.api.model.reservation;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 预约挂号记录（挂号、接诊、退号时回写状态）
 */
@Data
@TableName("out_reservation")
public class ReservationEntity {

    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * 预约状态，见 ReservationStatusEnum
     */
    private Integer status;
}
