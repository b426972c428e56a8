/*
 * Writes a changed patient dossier entity back to its table by primary key.
 */
package com.eltavel.outpatient.web.service.impl;

import com.eltavel.outpatient.api.model.OutEtubePatientDossierEntity;
import com.eltavel.outpatient.data.repository.OutEtubePatientDossierMapper;
import com.eltavel.outpatient.web.service.ExpertStudioService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpertStudioServiceImpl implements ExpertStudioService {

    @Autowired
    private OutEtubePatientDossierMapper outEtubePatientDossierMapper;

    @Override
    public void updatePatientDossier(OutEtubePatientDossierEntity dossier) {
        // MyBatis-Plus updateById targets the row whose id matches the entity's id; the returned
        // row count is not checked here.
        outEtubePatientDossierMapper.updateById(dossier);
    }
}
