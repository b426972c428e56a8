/*
 * Provides BaseMapper CRUD for OutIcdItem rows and nothing more.
 */
package com.eltavel.outpatient.data.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.eltavel.outpatient.api.model.OutIcdItem;

public interface OutIcdItemMapper extends BaseMapper<OutIcdItem> {
}
