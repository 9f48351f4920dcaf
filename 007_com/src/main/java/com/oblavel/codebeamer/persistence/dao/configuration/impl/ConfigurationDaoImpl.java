/*
 * Stores versioned application configuration text. It reads the newest version or a chosen one,
 * and appends a new version only when the text differs from the newest stored one. Saving first
 * reads the last configuration and compares the two texts. At debug level it also logs a textual
 * patch between them. It then writes a fresh record whose version is one past the last and whose
 * time is now.
 */
package com.oblavel.codebeamer.persistence.dao.configuration.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;
import com.oblavel.codebeamer.persistence.dao.configuration.ConfigurationDao;
import com.oblavel.codebeamer.utils.diff.GoogleDiffMatchPatch;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConfigurationDaoImpl extends AbstractDao implements ConfigurationDao {
	private static final Logger logger = Logger.getLogger(ConfigurationDaoImpl.class);

	@Override
	public ApplicationConfiguration loadLastConfiguration() {
		return (ApplicationConfiguration) this.findObject("findLastConfiguration");
	}

	@Override
	public ApplicationConfiguration loadConfiguration(Integer version) {
		return (ApplicationConfiguration) this.findObject("findConfiguration", version);
	}

	@Override
	public List<ApplicationConfiguration> getConfigurations(int requestSizeLimit) {
        // Passes an empty parameter map, offset 0, and requestSizeLimit as the row limit to
        // findList.
        return this.findList("findConfigurations", new HashMap<String, Object>(), 0, requestSizeLimit);
	}

	@Override
	public void saveConfiguration(ApplicationConfiguration configuration) {
		// Must be read before the insert, since both the change check and the new version number
		// depend on it.
		ApplicationConfiguration previousConfiguration = this.loadLastConfiguration();

		// Equal text writes nothing, so saving the same configuration repeatedly adds no versions.
		if (this.isChanged(configuration, previousConfiguration)) {
			// The patch is built only when debug logging is on and there is an earlier text to
			// compare against.
			if (logger.isDebugEnabled() && previousConfiguration != null) {
				this.logDiffsOfXMLChange(configuration.getConfiguration(), previousConfiguration.getConfiguration());
			}

            // The caller's version and date are discarded. Only the text and the creator are kept.
            // For example, if the last stored version is 7, the new record becomes version 8,
            // dated now.
            configuration = new ApplicationConfiguration(this.increaseVersion(previousConfiguration),
                                                         configuration.getConfiguration(),
                                                         new Date(), configuration.getCreator());
			this.create("createConfiguration", configuration);
		}
	}

	@Override
	public void removeAll() {
		this.delete("deleteConfigurations", null);
	}

	/**
	 * Any exception from building the patch is logged as a warning and swallowed, so a diff
	 * failure never stops the save.
	 */
	protected void logDiffsOfXMLChange(String newConfiguration, String oldConfiguration) {
		try {
            // Old text is passed first and new text second, so the patch reads as the change from
            // the stored version to the one being saved.
            String diff = GoogleDiffMatchPatch.createPlainTextPatch(oldConfiguration, newConfiguration, false);

			logger.debug("Diff between:\n" + diff);
        } catch (Exception ex) {
            logger.warn("Failed to create diff of configuration changes", ex);
        }
    }

	private Integer increaseVersion(ApplicationConfiguration lastConfiguration) {
		// A missing last configuration, or one with a null version, starts numbering at 1.
		// Otherwise the result is the last version plus 1, e.g. 3 becomes 4.
		if (lastConfiguration != null && lastConfiguration.getVersion() != null) {
			return new Integer(lastConfiguration.getVersion().intValue() + 1);
        }
		return 1;
    }

	private boolean isChanged(ApplicationConfiguration configuration, ApplicationConfiguration previousConfiguration) {
		// A missing previous configuration always counts as a change. StringUtils.equals treats
		// two null texts as equal and null against non-null as different.
		return previousConfiguration == null || !StringUtils.equals(configuration.getConfiguration(), previousConfiguration.getConfiguration());
    }
}
