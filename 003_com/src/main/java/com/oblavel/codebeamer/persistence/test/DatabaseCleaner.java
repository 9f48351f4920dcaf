package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Special "test" which cleans after the test run.
 * 
 */
public class DatabaseCleaner extends AbstractPersistenceTests
{
	/**
	 * Deletes all projects and users
	 * @throws Exception
	 */
	public void testCleanup() throws Exception {
		cleanupDatabase();
	}

	/**
	 * Deletes all projects and users
	 * @throws Exception
	 */
	protected void cleanupDatabase() throws Exception {
		// Associations are removed first, before the projects and users they may reference.
		associationDao.deleteAll();

		for (ProjectDto project : projectDao.findAll()) {
			projectDao.delete(project.getId());
		}

		List users = userDao.findAll();
		Iterator<UserDto> it = users.iterator();
		while (it.hasNext()) {
			UserDto crtUser = (UserDto) it.next();

			// User id 1 stays because database initialisation needs it; the loop stops once it is
			// removed from the list.
			if (crtUser.getId() == 1) {
				it.remove(); // we must leave this user - it's needed for DB init
				break;
			}
		}
		userDao.delete(users);

        // Runs post-initialisation again after the bulk delete so required base data exists for
        // the next run.
        dataAccessSupport.postInit();

        // Repository documents are only deleted when the development config explicitly allows it.
        if (Config.getDevelopmentModeConfig().isUnitTestsAllowDeleteRepositoryDocDir()){
            deleteDocumentsFromRepositoryDir();
        }
	}

    private void deleteDocumentsFromRepositoryDir(){
        File docsDir = new File( CBPaths.getInstance().getRepositoryDir(), "docs" );
        if ( docsDir.exists() ){
            File[] docsDirChildren = docsDir.listFiles();
            // listFiles() returns null on an I/O error, which the loop condition guards against.
            for (int i = 0; docsDirChildren != null && i < docsDirChildren.length; i++)
			{
				Common.rmdir( docsDirChildren[i] );
            }
        }

    }
    
}
