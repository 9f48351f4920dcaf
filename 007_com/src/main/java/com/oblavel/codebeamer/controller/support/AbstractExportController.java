/*
 * Turns a finished export file into a download. The file's bytes are read into memory and the file
 * is deleted. The bytes are then stored in temporary storage under a new id, and the download page
 * gets the resulting URL and the file name.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;

public class AbstractExportController {

    @Autowired
    private TempStorageService tempStorageService;

    protected String showExcelExportFileDownloadDialog(
            HttpServletRequest request,
            Model model,
            File exportFile,
            String fileName,
            String mimeType) throws IOException {

        byte[] data = Common.readFileToByteArray(exportFile);
        // The file is deleted right after reading, so from here on only the in-memory copy exists.
        exportFile.delete();

        TempStorageService.StoreData resultData = new TempStorageService.StoreData(data, mimeType);
        resultData.setFileName(fileName);
        String tempStorageId = tempStorageService.storeData(resultData);
        String downloadUrl = request.getContextPath() + TempStorageController.getUrl(tempStorageId);

        model.addAttribute("downloadUrl", downloadUrl);
        model.addAttribute("fileName", fileName);

        // Every export that goes through this helper is shown with the same JSP view.
        return "/testmanagement/coverage/exportDownload.jsp";
    }
}
