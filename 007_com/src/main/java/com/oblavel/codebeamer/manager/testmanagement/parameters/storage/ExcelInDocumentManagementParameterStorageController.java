/*
 * Answers a GET AJAX call with the selectable Excel parameter files as JSON, mapping each file
 * name to its artifact id.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ExcelInDocumentManagementParameterStorageController {

    @Autowired
    private ExcelInDocumentManagementParameterStorage excelInDocumentManagementParameterStorage;

    @RequestMapping(value = "/ajax/testmanagement/getExcelParameterFiles.spr", method = RequestMethod.GET)
    public JsonView getExcelParameterFiles(HttpServletRequest request) throws JsonGenerationException, JsonMappingException, IOException {

        List<ArtifactDto> documentsInDirectory = excelInDocumentManagementParameterStorage.getSelectableDocuments(request);

        // A TreeMap returns the names in sorted order; if two files share a name, the later one in
        // the listing overwrites the earlier, so only one id per name reaches the client.
        Map<String, Integer> data = new TreeMap<>();
        for (ArtifactDto art : documentsInDirectory) {
            data.put(art.getName(), art.getId());
        }

        // The map is serialized as a JSON object, for example {"a.xls": 12, "b.xlsx": 15}.
        return new JsonView().setJsonObject(data);
    }
}
