/*
 * Validates the edit-project form submitted in a request. validateBasicProjectFields binds the
 * request parameters onto a new EditProjectForm and runs this validator through Spring's
 * WebDataBinder. It then turns field errors into localized messages, which it stores on the
 * request and in the local message list. validate reuses the name, date and category checks
 * inherited from CreateProjectValidator and adds an icon size check. It also overrides the
 * uniqueness checks so the edited project itself is not a conflict. The userDto and projectId
 * fields must be set before validate runs, either by validateBasicProjectFields or by the setters.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.form.EditProjectForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.ServletRequestParameterPropertyValues;
import org.springframework.web.bind.WebDataBinder;

@Component
public class EditProjectValidator extends CreateProjectValidator {
    /**
     * Largest accepted icon width and height in pixels; a 64x64 image passes, while 65x64 is
     * rejected.
     */
    private static final int MAX_IMAGE_WIDTH = 64;

    /**
     * These fields are per call state set by validateBasicProjectFields or the setters, so
     * validateBasicProjectFields is synchronized on the shared instance.
     */
    private UserDto userDto;

    /**
     * Id of the project being edited; notThisProject compares found projects against it.
     */
    private Integer projectId;

    /**
     * Checks the basic fields of the form and stores any errors to the session.
     * @return {@code true} if there are no errors
     */
    public synchronized boolean validateBasicProjectFields(HttpServletRequest request, Integer theProjectId) {
        // Both fields must be set before binder.validate below, because validate and
        // notThisProject read them through this shared instance.
        this.projectId = theProjectId;
        this.userDto = ControllerUtils.getCurrentUser(request);

        final EditProjectForm form = new EditProjectForm(projectId);
        final WebDataBinder binder = new WebDataBinder(form);

        // Registers this instance so binder.validate calls validate(Object, Errors) on the bound
        // form.
        binder.setValidator(EditProjectValidator.this);
        binder.bind(new ServletRequestParameterPropertyValues(request));
        binder.validate();

        final BindingResult result = binder.getBindingResult();
        if(result.hasErrors()) {
            final MessageSource messageSource = ControllerUtils.getMessageSource(request);

            final Map<String, String> fieldErrors = new HashMap<String, String>();
            // Each field error is resolved in the current user's locale. Because the map is keyed
            // by field name, a later error on the same field replaces the earlier text, while
            // every error is still added to the local messages.
            for(FieldError fe : result.getFieldErrors()) {
                final String message = messageSource.getMessage(fe.getCode(), fe.getArguments(), userDto.getLocale());
                fieldErrors.put(fe.getField(), message);

                GlobalMessages.getLocalMessages(request).error(fe.getCode(), fe.getArguments());
            }
            request.setAttribute("fieldErrors", fieldErrors);
        }

        return !result.hasErrors();
    }

    @Override
    public boolean supports(@SuppressWarnings("rawtypes") Class target) {
        // True when the given class is EditProjectForm or one of its supertypes.
        return target.isAssignableFrom(EditProjectForm.class);
    }

    @Override
    public void validate(Object target, Errors errors) {
        EditProjectForm form = (EditProjectForm) target;
        validateProjectName(form.getName(), form.getKeyName(), errors);
        validateDates(form.getStartDate(), form.getEndDate(), userDto, errors);
        validateProjectIcon(form.getUploadConversationId(), errors);
        validateCategory(form.getCategory(), errors);
    }

    @Override
    protected void checkIfProjectNameIsUnique(String projName, ProjectDto project, Errors errors) {
        // A project with the same name but a different id is a conflict; a deleted one gets a
        // separate message code.
        if (notThisProject(project)) {
            errors.rejectValue("name", project.isDeleted() ? "proj.name.removed" : "proj.create.exists", new Object[] {projName}, projName);
        }
    }

    @Override
    protected void checkIfProjectKeyIsUnique(String keyName, ProjectDto project, Errors errors) {
        if (notThisProject(project)) {
            errors.rejectValue("keyName", project.isDeleted() ? "proj.key_name.removed" : "proj.key_name.exists", new Object[] {keyName}, keyName);
        }
    }

    protected void validateProjectIcon(String uploadConversationId, Errors errors) {
        final UploadStorage storage = UploadStorage.getInstance();
        // No conversation or an empty one means no new icon was uploaded, so nothing is checked.
        final UploadStorage.UploadConversation uploads = storage.getConversation(userDto, uploadConversationId, null);
        if ((uploads == null) || uploads.isEmpty()) {
            return;
        }

        // Each uploaded file is read as an image. One that is too large in either dimension, or
        // whose reading throws, adds an error on uploadConversationId, so several files can add
        // several errors.
        for (Map.Entry<String, File> entry : uploads.getFilesMap().entrySet()) {
            try {
                BufferedImage image = ImageIO.read(entry.getValue());
                if (image.getWidth() > MAX_IMAGE_WIDTH || image.getHeight() > MAX_IMAGE_WIDTH) {
                    errors.rejectValue("uploadConversationId", "project.image.too.large.error",
                            new Object[]{entry.getKey()}, entry.getKey());
                }
            } catch (Exception e) {
                errors.rejectValue("uploadConversationId", e.getMessage());
            }
        }
    }

    private boolean notThisProject(ProjectDto project) {
        // When projectId is null, equals returns false, so any found project counts as another
        // project.
        return (project != null) && !(project.getId().equals(projectId));
    }

    /**
     * These setters let callers prepare the state validate needs without going through
     * validateBasicProjectFields.
     */
    public void setUserDto(UserDto userDto) {
        this.userDto = userDto;
    }
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }
}
