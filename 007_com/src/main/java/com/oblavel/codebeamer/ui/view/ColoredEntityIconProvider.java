/*
 * Picks an icon path and a background color for entities shown in the UI. getIconUrl and
 * getIconBgColor unwrap a reference, branch on the runtime type of the DTO, and hand off to
 * private per-type helpers. Artifacts go through getContentTypeVisual, which classifies them by
 * special kind or by MIME type using the ContentTypes enum and the contentTypeVisuals map. Colors
 * come from four static fields that are set through the setters and shared by every caller.
 * Tracker item colors come from the injected IssueStatusStyles, and modification dates choose a
 * fresh, neutral or expired color through getIconBgColorForUpdateable.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

public class ColoredEntityIconProvider {

	/**
	 * Shared color values read by the color helpers; they stay null until the setters below are
	 * called, so any of them returned before configuration is null.
	 */
	public static String neutralColor;
	public static String freshColor;
	public static String expiredColor;
	public static String branchColor;

	/**
	 * Keyed by visual category; each pair holds the icon path on the left and the background color
	 * on the right. getVisualsForMimeType looks up keys by ContentTypes constant name, so every
	 * constant needs a matching key here or that lookup yields null. The String overloads of
	 * getIconUrl and getIconBgColor read this map directly.
	 */
	private static Map<String, Pair<String, String>> contentTypeVisuals = new HashMap<String, Pair<String, String>>() {
		{
			put("baseline", Pair.of("/images/newskin/item/baseline-m.png", "#ABABAB"));
			put("directory", Pair.of("/images/newskin/item/directory-m.png", "#FFAB46"));
			put("query", Pair.of("/images/newskin/item/query-m.png", "#5f5f5f"));

			put("text", Pair.of("/images/newskin/item/mime-doc-m.png", "#0093B8"));
			put("spreadsheet", Pair.of("/images/newskin/item/mime-xls-m.png", "#00A85D"));
			put("pdf", Pair.of("/images/newskin/item/mime-pdf-m.png", "#B31317"));
			put("archive", Pair.of("/images/newskin/item/mime-zip-m.png", "#D9923B"));
			put("presentation", Pair.of("/images/newskin/item/mime-ppt-m.png", "#B31317"));
			put("media", Pair.of("/images/newskin/item/mime-img-m.png", "#00A85D"));
			put("wiki", Pair.of("/images/newskin/item/icon-document.png", "transparent"));
			put("dashboard", Pair.of("/images/newskin/item/icon-dashboard.png", "transparent"));

			put("j", Pair.of("/images/newskin/item/mime-java-m.png", "#008248"));		//java
			put("c", Pair.of("/images/newskin/item/mime-c-m.png", "#008248"));			//c
			put("s", Pair.of("/images/newskin/item/mime-sql-m.png", "#008248"));		//sql
			put("h", Pair.of("/images/newskin/item/mime-html-m.png", "#008248"));		//html
			put("p", Pair.of("/images/newskin/item/mime-html-m.png", "#008248"));
			put("w", Pair.of("/images/newskin/item/mime-html-m.png", "#008248"));
			put("t", Pair.of("/images/newskin/item/mime-html-m.png", "#008248"));

			put("etc", Pair.of("/images/newskin/item/mime-other-m.png", "#858585"));	//other
			put("o", Pair.of("/images/newskin/item/mime-other-m.png", "#858585"));
		}
	};

	// These constants define when an issue is freshly updated (3 days) or expired (365 days).
	private static final long FRESH_AGE = 259200000L;
	private static final long EXPIRED_AGE = 31536000000L;

	/**
	 * Eagerly created single instance handed out by getInstance; the protected constructor leaves
	 * construction to this class, its package and subclasses.
	 */
	private final static ColoredEntityIconProvider instance = new ColoredEntityIconProvider();

	/**
	 * getIconBgColorForTrackerItem dereferences this without a check, so it must be injected
	 * before colors of non-grouping tracker items are requested.
	 */
	@Autowired
	private IssueStatusStyles issueStatusStyles;

	/**
	 * Optional; when absent, getContentTypeVisual cannot derive a MIME type from the file name and
	 * falls back to the generic visuals.
	 */
	@Autowired(required = false)
	private ServletContext servletContext;

	protected ColoredEntityIconProvider() {
	}

	public static ColoredEntityIconProvider getInstance() {
		return instance;
	}

	/**
	 * Returns the URL of the icon for the given BaseDto.
	 *
	 * @param dto the {@link BaseDto} object.
	 * @return the URL of the icon for the given {@link BaseDto}.
	 */
	public String getIconUrl(final BaseDto dto) {
		// Only ReferenceDto is unwrapped here, and a wrapper holding no DTO returns null. Branch
		// order matters: TrackerTypeDto and TrackerDto are tested before ArtifactDto, and
		// ReferableDto is a last resort that lets the DTO supply its own icon URL.
		BaseDto actDto = dto instanceof ReferenceDto ? ((ReferenceDto)dto).getDto() : dto;

		if (actDto == null) {
			return null;
		} else if (actDto instanceof ProjectDto) {
			return "/images/issuetypes/project.gif";
		} else if (actDto instanceof ScmRepositoryDto) {
			return "/images/issuetypes/scm-repository.gif";
		} else if (actDto instanceof TrackerTypeDto) {
			return getIconUrlForTrackerType((TrackerTypeDto)actDto);
		} else if (actDto instanceof TrackerDto) {
			return getIconUrlForTracker((TrackerDto)actDto);
		} else if (actDto instanceof TrackerItemDto) {
			return getIconUrlForTrackerItem((TrackerItemDto)actDto);
		} else if (actDto instanceof ArtifactDto) {
			return getIconUrlForArtifact((ArtifactDto)actDto);
		} else if (actDto instanceof UserDto) {
			return "/images/issuetypes/user.gif";
		} else if (actDto instanceof ReferableDto) {
			return ((ReferableDto)actDto).getIconUrl();
		}
		return null;
	}

	/**
	 * Returns the RGB color of the icon for the given BaseDto.
	 *
	 * @param dto the {@link BaseDto} object.
	 * @return the RGB color of the icon for the given {@link BaseDto}.
	 */
	public String getIconBgColor(final BaseDto dto) {
		// Unlike getIconUrl, a null or unmatched DTO yields an empty string rather than null, and
		// the unwrapping here only applies to VersionReferenceDto.
		if (dto == null) {
			return "";
		}
		BaseDto actDto = dto instanceof VersionReferenceDto ? ((VersionReferenceDto)dto).getDto() : dto;

		// Trackers are excluded from the artifact branch so they reach getIconBgColorForTracker
		// further down and get their own color.
		if (actDto instanceof ArtifactDto && !(actDto instanceof TrackerDto)) {
			return getIconBgColorForArtifact((ArtifactDto)actDto);
		} else if (actDto instanceof ProjectDto) {
			return neutralColor;
		} else if (actDto instanceof ScmRepositoryDto) {
			return getIconBgColorForScmRepository((ScmRepositoryDto)actDto);
		} else if (actDto instanceof TrackerTypeDto) {
			return getIconBgColorForTrackerType((TrackerTypeDto)actDto);
		} else if (actDto instanceof TrackerDto) {
			return getIconBgColorForTracker((TrackerDto)actDto);
		} else if (actDto instanceof TrackerItemDto) {
			return getIconBgColorForTrackerItem((TrackerItemDto)actDto);
		} else if (actDto instanceof UserDto) {
			return getIconBgColorForUser((UserDto)actDto);
		}
		return "";
	}

	/**
	 * Looks up a content-type key such as "pdf" or "wiki"; unknown or null keys give null, not the
	 * "etc" fallback that getVisualsForMimeType applies.
	 */
	public String getIconUrl(final String contentType) {
		if (contentType == null) { return null; }
		final Pair<String, String> visualPair = contentTypeVisuals.get(contentType);
		return (visualPair == null) ? null : visualPair.getLeft();
	}

	public String getIconBgColor(final String contentType) {
		if (contentType == null) { return null; }
		final Pair<String, String> visualPair = contentTypeVisuals.get(contentType);
		return (visualPair == null) ? null : visualPair.getRight();
	}

	/**
	 * Two artifact kinds tested with isA get fixed icons before the content-type lookup in
	 * getContentTypeVisual supplies the path.
	 */
	private String getIconUrlForArtifact(final ArtifactDto artifact) {
		if (artifact.isA(18)) {
			return "/images/entity/role.gif";
		} else if (artifact.isA(5)) {
			return "/images/issuetypes/report.gif";
		}

		final Pair<String, String> contentTypeVisual = getContentTypeVisual(artifact);
		if (contentTypeVisual != null) {
			return contentTypeVisual.getLeft();
		}

		if (artifact.isWikiPage()) {
			return "/images/newskin/item/icon-document.png";
		}
		if (artifact.isDashboard()) {
			return "/images/newskin/item/icon-dashboard.png";
		}

		return "";
	}

	/**
	 * A null tracker is treated as an ISSUE tracker, giving /images/issuetypes/issue.png.
	 */
	private String getIconUrlForTracker(final TrackerDto tracker) {
		return getIconUrlForTrackerType(tracker == null ? TrackerTypeDto.ISSUE : tracker.getType());
	}

	/**
	 * Returns a bare file name rather than a path, taken from the second table; a type that is not
	 * listed, or null, gives "issue.png" because equals on the table entry never matches.
	 */
	public String getImageForTrackerType(TrackerTypeDto trackerType) {
		for (Pair<TrackerTypeDto, String> type : imagesUrlsForTrackerTypes) {
			if (type.getLeft().equals(trackerType)) {
				return type.getRight();
			}
		}

		return "issue.png";
	}

	/**
	 * Linear lookup table for getIconUrlForTrackerType; the first entry whose type equals the
	 * argument wins, so a duplicate type later in the array would never be used.
	 */
	private static Pair<TrackerTypeDto, String>[] iconUrlsForTrackerTypes = new Pair[] {
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.BUG, "/images/issuetypes/bug.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.COMPONENT, "/images/issuetypes/component.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.CONTACT, "/images/issuetypes/contact.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.CHANGE, "/images/issuetypes/change-request.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.ISSUE, "/images/issuetypes/issue.png"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.PLATFORM, "/images/issuetypes/platform.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.PULL, "/images/issuetypes/scm-pull-request.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.REQUIREMENT, "/images/issuetypes/requirement.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.RISK, "/images/issuetypes/risks.png"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TASK, "/images/issuetypes/task.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TESTCASE, "/images/issuetypes/test-case.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TESTCONF, "/images/issuetypes/test-configuration.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TESTRUN, "/images/issuetypes/test-run.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TESTSET, "/images/issuetypes/test-set.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.USECASE, "/images/issuetypes/usecase.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.RELEASE, "/images/issuetypes/version.png"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.WORKLOG, "/images/issuetypes/worklog.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.EPIC, "/images/issuetypes/epic.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.USERSTORY, "/images/issuetypes/userstory.gif"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.CONFIG_ITEM, "/images/issuetypes/config.png"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.MILESTONE, "/images/issuetypes/milestone.png"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.CHANGESET, "/images/issuetypes/change_set.png"),
		Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TEAM, "/images/issuetypes/team.png")
	};

	/**
	 * Bare image file names used by getImageForTrackerType; it has no entry for PULL or CHANGESET,
	 * so those types fall back to "issue.png".
	 */
	private static Pair<TrackerTypeDto, String>[] imagesUrlsForTrackerTypes = new Pair[] {
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.BUG, "bug.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.COMPONENT, "component.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.CONTACT, "contact.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.CHANGE, "change-request.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.ISSUE, "issue.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.PLATFORM, "platform.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.REQUIREMENT, "requirement.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.RISK, "risks.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TASK, "task.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TESTCASE, "test-case.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TESTCONF, "test-configuration.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TESTRUN, "test-run.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TESTSET, "test-set.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.USECASE, "usecase.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.RELEASE, "version.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.WORKLOG, "worklog.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.EPIC, "userstory.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.USERSTORY, "userstory.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.CONFIG_ITEM, "config.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.MILESTONE, "milestone.png"),
			Pair.<TrackerTypeDto, String>of(TrackerTypeDto.TEAM, "team.png")
		};

	/**
	 * Types absent from the table, such as REVIEW, ask the type for its own icon URL; a null
	 * trackerType matches nothing and reaches that call, which throws a NullPointerException.
	 */
	private String getIconUrlForTrackerType(final TrackerTypeDto trackerType) {
		for (Pair<TrackerTypeDto, String> type : iconUrlsForTrackerTypes) {
			if (type.getLeft().equals(trackerType)) {
				return type.getRight();
			}
		}

		return trackerType.getTrackerIconUrl();
	}

	/**
	 * Folders and information items take precedence; every other item except a merge request uses
	 * its tracker's type icon, or the issue icon when it has no tracker.
	 */
	private String getIconUrlForTrackerItem(final TrackerItemDto trackerItem) {
		if (trackerItem.isFolder()) {
			return "/images/issuetypes/folder.gif";
		} else if (trackerItem.isInformation()) {
			return "/images/issuetypes/information.png";
		} else {
			// The isA check short-circuits, so a ReviewDto is only built for review items, and
			// only to ask whether the item is a merge request.
			final boolean mergeRequest = trackerItem.isA(TrackerTypeDto.REVIEW) && new ReviewDto(trackerItem).isMergeRequest();
			if (mergeRequest) {
				return "/images/trackertype/merge-request.png";
			} else {
				return getIconUrlForTracker(trackerItem.getTracker());
			}
		}
	}

	/**
	 * Directories, files, dashboards, wiki pages and one isA kind take the fixed color of their
	 * content-type visual; everything else, and any of these without a visual, is colored by how
	 * recently it was modified.
	 */
	private String getIconBgColorForArtifact(final ArtifactDto artifact) {
		if (artifact.isDirectory() || artifact.isFile() || artifact.isA(29) || artifact.isDashboard() || artifact.isWikiPage()) {
			final Pair<String, String> contentTypeVisual = getContentTypeVisual(artifact);
			if (contentTypeVisual != null) {
				return contentTypeVisual.getRight();
			}
		}

		//latest revision's last modified date
		return getIconBgColorForUpdateable(artifact.getLastModifiedAt());
	}

	/**
	 * Special kinds are tested in this order before any MIME lookup, so an artifact matching
	 * several of them gets the visual of the first match.
	 */
	private Pair<String, String> getContentTypeVisual(final ArtifactDto artifact) {
		if (artifact.isA(12)) {
			return contentTypeVisuals.get("baseline");
		} else if (artifact.isDirectory()) {
			return contentTypeVisuals.get("directory");
		} else if (artifact.isA(29)) {
			return contentTypeVisuals.get("query");
		} else if (artifact.isDashboard()) {
			return contentTypeVisuals.get("dashboard");
		} else if (artifact.isWikiPage()) {
			return contentTypeVisuals.get("wiki");
		}

		// The stored MIME type wins; otherwise the servlet container guesses one from the
		// lower-cased name, and when neither is available the null MIME type leads to the "etc"
		// visuals.
		final String mimeType = artifact.getMimeType() != null ? artifact.getMimeType() : (servletContext != null && artifact.getName() != null ? servletContext.getMimeType(StringUtils.lowerCase(artifact.getName())) : null);

		// Both branches end in getVisualsForMimeType, so files and non-files are classified the
		// same way.
		return artifact.isFile() ? getVisualsForMimeTypeOrExtension(mimeType, artifact.getName()) : getVisualsForMimeType(mimeType);
	}

	public static Pair<String, String> getVisualsForMimeTypeOrExtension(final String mimeType, final String fileName) {
		return getVisualsForMimeType(mimeType);
	}

	/**
	 * Categories tried in declaration order by getVisualsForMimeType, each matching by substring
	 * of the MIME type. etc matches anything and must stay last so the more specific constants are
	 * tried first. Constant names double as keys into contentTypeVisuals.
	 */
	public enum ContentTypes {
		text {
			@Override
			boolean isMimeTypeMatches(final String mimeType) {
				return mimeType.indexOf("msword") != -1 || mimeType.indexOf("rtf") != -1 || mimeType.indexOf(".word") != -1;
			}
		},
		spreadsheet {
			@Override
			boolean isMimeTypeMatches(final String mimeType) {
				return mimeType.indexOf("excel") != -1 || mimeType.indexOf("spreadsheet") != -1;
			}
		},
		pdf {
			@Override
			boolean isMimeTypeMatches(final String mimeType) {
				return mimeType.indexOf("pdf") != -1;
			}
		},
		archive {
			@Override
			boolean isMimeTypeMatches(final String mimeType) {
				return mimeType.indexOf("zip") != -1 || mimeType.indexOf("tar") != -1 || mimeType.indexOf("rar") != -1;
			}
		},
		presentation {
			@Override
			boolean isMimeTypeMatches(final String mimeType) {
				return mimeType.indexOf("powerpoint") != -1 || mimeType.indexOf("presentation") != -1;
			}
		},
		media {
			@Override
			boolean isMimeTypeMatches(final String mimeType) {
				return mimeType.indexOf("html") != -1 || mimeType.indexOf("image/") != -1 || mimeType.indexOf("audio/") != -1;
			}
		},
		wiki {
			@Override
			boolean isMimeTypeMatches(final String mimeType) {
				return mimeType.indexOf("wiki") != -1;
			}
		},
		etc {
			@Override
			boolean isMimeTypeMatches(final String mimeType) {
				return true;
			}
		};

		/**
		 * Receives a non-blank MIME type; matching is case-sensitive because indexOf is applied to
		 * the string as given.
		 */
		abstract boolean isMimeTypeMatches(final String mimeType);
	}

	/**
	 * Trace: "application/pdf" fails text and spreadsheet, matches pdf, and returns the
	 * mime-pdf-m.png icon with #B31317. "text/html" passes through the earlier constants and
	 * matches media. A null or blank MIME type skips the loop and returns the etc visuals.
	 */
	public static Pair<String, String> getVisualsForMimeType(final String mimeType) {
		String key = "etc";

		if (StringUtils.isNotBlank(mimeType)) {
			for (final ContentTypes ct : ContentTypes.values()) {
				if (ct.isMimeTypeMatches(mimeType)) {
					key = ct.name();
					break;
				}
			}
		}
		return contentTypeVisuals.get(key);
	}


	/**
	 * A tracker's own non-empty color overrides everything; branch trackers otherwise get
	 * branchColor and all others neutralColor.
	 */
	private String getIconBgColorForTracker(final TrackerDto tracker) {
		if (StringUtils.isNotEmpty(tracker.getColor())) {
			//the icon is a specific color
			return tracker.getColor();
		} else if (tracker.isBranch()) {
			return branchColor;
		} else {
			return neutralColor;
		}
	}

	private String getIconBgColorForTrackerType(final TrackerTypeDto trackerType) {
		return neutralColor;
	}

	private String getIconBgColorForTrackerItem(final TrackerItemDto trackerItem) {
		//grouping items get the neutral color, others the background color of their status style
		return !trackerItem.isGroupingItem() ? issueStatusStyles.getStyle(trackerItem, true).backgroundColor : neutralColor;
	}

	private String getIconBgColorForScmRepository(ScmRepositoryDto scmRepository) {
		return neutralColor;
	}

	/**
	 * Logged-in users show as fresh, activated users who are not logged in as neutral, and any
	 * other user as expired.
	 */
	private String getIconBgColorForUser(UserDto user) {
		return user.isLoggedIn() ? freshColor : (user.isActivated() ? neutralColor : expiredColor);
	}

	/**
	 * Age is measured in milliseconds from now. A date 10 days ago gives 864000000 ms, which is
	 * neither below FRESH_AGE nor above EXPIRED_AGE, so neutralColor is returned. A future date
	 * gives a negative age and thus freshColor, and an age of exactly FRESH_AGE is neutral.
	 */
	public static String getIconBgColorForUpdateable(final Date updatedAt) {
		if (updatedAt != null) {
			final long age = System.currentTimeMillis() - updatedAt.getTime();

			//updated recently
			return (age < FRESH_AGE) ? freshColor : (age > EXPIRED_AGE ? expiredColor : neutralColor);
		}
		return neutralColor;
	}

	/**
	 * Although this is an instance method, it writes the static field, so the value is shared by
	 * every caller, including the static helpers.
	 */
	public void setNeutralColor(String neutralColor) {
		ColoredEntityIconProvider.neutralColor = neutralColor;
	}

	public static void setFreshColor(String freshColor) {
		ColoredEntityIconProvider.freshColor = freshColor;
	}

	public static void setExpiredColor(String expiredColor) {
		ColoredEntityIconProvider.expiredColor = expiredColor;
	}

	public static String getBranchColor() {
		return branchColor;
	}

	public static void setBranchColor(String branchColor) {
		ColoredEntityIconProvider.branchColor = branchColor;
	}
}
