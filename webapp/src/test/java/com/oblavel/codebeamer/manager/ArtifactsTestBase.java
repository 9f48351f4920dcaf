package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Base of the tests of the artifact area (wiki pages, documents, approvals, forums, source repositories): the
 * system administrator of the new installation, projects and documents created through the managers.
 */
public abstract class ArtifactsTestBase extends ApplicationContextTestBase {

	/** The system administrator the installation starts with. */
	protected static UserDto admin() {
		return ((UserDao) getBean("userDao")).findById(Integer.valueOf(1));
	}

	/** A project of the administrator (its project admin). */
	protected static ProjectDto createProject(String name) throws Exception {
		ProjectDto project = new ProjectDto();
		project.setName(name);
		((ProjectManager) getBean("projectManager")).create(admin(), project, new ActionData<Void>(new MockHttpServletRequest()));
		return project;
	}

	/** A document (file) of the project in the folder (null: at the top level) with the content. */
	protected static ArtifactDto createFile(ProjectDto project, ArtifactDto folder, String name, String content) throws Exception {
		ArtifactDto file = new ArtifactDto(ArtifactManager.FILE, null, name);
		file.setProject(project);
		file.setParent(folder);
		((ArtifactManager) getBean("artifactManager")).create(admin(), file, content(content), null);
		return file;
	}

	protected static BinaryStreamDto content(String text) {
		return BinaryStreamDtoHelper.createFromBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String text(BinaryStreamDto content) throws Exception {
		return new String(content.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Test helper: the managers of this area (and the project manager) see every module and a product licence as
	 * licensed while the test class runs (no licence type is defined in the tree; without one, documents, wiki
	 * editing, approvals and source repositories are refused by the code's licence checks). The managers live as
	 * long as the test class's application context.
	 */
	@BeforeAll
	static void licenseModules() {
		LicenseCode all = (LicenseCode) Proxy.newProxyInstance(LicenseCode.class.getClassLoader(), new Class<?>[] { LicenseCode.class },
				(proxy, method, args) -> {
					if (method.getReturnType() == boolean.class) {
						return Boolean.valueOf(method.getName().startsWith("isEnabled") || method.getName().startsWith("hasProductLicense"));
					}
					return method.getReturnType() == int.class ? (Object) Integer.valueOf(0) : method.getReturnType() == long.class ? (Object) Long.valueOf(0L) : null;
				});
		for (String name : new String[] { "projectManager", "artifactManager", "wikiPageManager", "artifactApprovalManager", "forumManager",
				"scmRepositoryManager", "trackerManager", "trackerItemManager" }) {
			if (context.containsBean(name) && getBean(name) instanceof AbstractEntityManagerImpl) {
				((AbstractEntityManagerImpl) getBean(name)).setLicenseCode(all);
			}
		}
	}
}
