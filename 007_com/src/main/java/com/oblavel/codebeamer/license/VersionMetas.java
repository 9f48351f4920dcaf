/*
 * Holds a list of per-version flags, namely whether a version is full and whether it can be
 * upgraded to, and finds entries by exact version string. getCurrentVersionsMeta takes the running
 * short version from Config and returns its entry, or null when that version is null or has no
 * entry.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.Config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class VersionMetas {
	public static class VersionMeta {
		private String version;

		/**
		 * Both flags start true, so an entry that never sets them counts as full and upgradable.
		 */
		private boolean full = true;

		private boolean canUpgradeTo = true;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public boolean isFull() {
			return full;
		}

		public void setFull(boolean full) {
			this.full = full;
		}

		public boolean isCanUpgradeTo() {
			return canUpgradeTo;
		}

		public void setCanUpgradeTo(boolean canUpgradeTo) {
			this.canUpgradeTo = canUpgradeTo;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	public List<VersionMeta> instances = new ArrayList<VersionMetas.VersionMeta>();

	public List<VersionMeta> getInstances() {
		return instances;
	}

	public void setInstances(List<VersionMeta> instances) {
		this.instances = instances;
	}

	/**
	 * Returns the first exact match, so with duplicates the earlier entry wins; a null argument
	 * throws because equals is called on it.
	 */
	public VersionMeta getIntance(String version) {
		for (VersionMeta meta : instances) {
			if (version.equals(meta.version)) {
				return meta;
			}
		}
		return null;
	}

	public VersionMeta getCurrentVersionsMeta(){
		Config.CBVersion cbVersion = Config.getCBVersion(null);
		String version = cbVersion.getShortVersion();
		if (version == null){
			return null;
		}

		VersionMeta meta = getIntance(version);
		return meta;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
