package com.oblavel.codebeamer.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.ChatMessageDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Creates the objects the tests work with, filled with random values so that objects created by
 * different tests do not clash. The objects are not stored: each one comes with the objects it
 * refers to (also new, and sharing one new user as creator, owner or submitter), which the test
 * stores first, e.g. the user, the project and the tracker of a new tracker item.
 */
public class TestObjectFactory {

	/**
	 * Unseeded and shared, so every run creates other values.
	 */
	private static final Random random = new Random();

	/** Artifact type of a document (file). */
	private static final int FILE_TYPE = 1;

	/** Artifact type of a wiki page. */
	private static final int WIKIPAGE_TYPE = 6;

	/** More ids than a single SQL IN clause may hold. */
	private static final int LARGE_ID_LIST_SIZE = 3000;

	/**
	 * 1 MiB, 1,048,576 bytes.
	 */
	private static final int BIG_DATA_SIZE = 1024 * 1024;

	/**
	 * In characters, not bytes: mixed with Chinese characters, 3 bytes each in UTF-8, a large
	 * string can take up to 300,000 bytes.
	 */
	private static final int LARGE_STRING_LENGTH = 100000;

	private static final String ENGLISH_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * The German and Hungarian pools are mixed with English letters, so those strings hold both
	 * one-byte and multi-byte characters; the Chinese and Japanese ones hold only their own.
	 */
	private static final String GERMAN_CHARACTERS = "\u00e4\u00f6\u00fc\u00df\u00c4\u00d6\u00dc";

	private static final String HUNGARIAN_CHARACTERS = "\u00e1\u00e9\u00ed\u00f3\u00f6\u0151\u00fa\u00fc\u0171\u00c1\u00c9\u00cd\u00d3\u00d6\u0150\u00da\u00dc\u0170";

	private static final String CHINESE_CHARACTERS = "\u4e2d\u6587\u5b57\u7b26\u6d4b\u8bd5\u9879\u76ee\u7ba1\u7406\u7cfb\u7edf\u6587\u6863\u8ba8\u8bba";

	private static final String JAPANESE_CHARACTERS = "\u3042\u3044\u3046\u3048\u304a\u30ab\u30ad\u30af\u30b1\u30b3\u65e5\u672c\u8a9e";

	/** Length of the random strings. */
	private static final int RANDOM_STRING_LENGTH = 12;

	public static String getRandomString() {
		return getRandomString(RANDOM_STRING_LENGTH);
	}

	public static String getRandomString(int length) {
		return RandomStringUtils.randomAlphanumeric(length);
	}

	public static String getRandomEmailAddress() {
		// Lower case with a fixed domain, so two addresses differ only in the random part.
		return getRandomString().toLowerCase() + "@localhost.com";
	}

	/**
	 * @return a string that starts with the prefix and is found nowhere else, so a search for it
	 *         finds only the object it was put into
	 */
	public static String createNotExistingPattern(String prefix) {
		// 12 letters after the prefix, about 9.5 * 10^16 combinations, so a clash with existing
		// text is unlikely, not impossible.
		return prefix + RandomStringUtils.randomAlphabetic(RANDOM_STRING_LENGTH).toLowerCase();
	}

	public static String createEnglishCharacters() {
		return RandomStringUtils.random(RANDOM_STRING_LENGTH, ENGLISH_CHARACTERS);
	}

	public static String createGermanCharacters() {
		return RandomStringUtils.random(RANDOM_STRING_LENGTH, GERMAN_CHARACTERS + ENGLISH_CHARACTERS);
	}

	public static String createHungarianCharacters() {
		return RandomStringUtils.random(RANDOM_STRING_LENGTH, HUNGARIAN_CHARACTERS + ENGLISH_CHARACTERS);
	}

	public static String createChineseCharacters() {
		return RandomStringUtils.random(RANDOM_STRING_LENGTH, CHINESE_CHARACTERS);
	}

	public static String createJapaneseCharacters() {
		return RandomStringUtils.random(RANDOM_STRING_LENGTH, JAPANESE_CHARACTERS);
	}

	public static String getHtmlString() {
		return "<html><body><h1>" + getRandomString() + "</h1><p>" + createGermanCharacters() + " <b>"
				+ createHungarianCharacters() + "</b></p></body></html>";
	}

	public static String getLargeString() {
		return RandomStringUtils.random(LARGE_STRING_LENGTH, ENGLISH_CHARACTERS + GERMAN_CHARACTERS + CHINESE_CHARACTERS);
	}

	public static String getLargeAsciiString() {
		return RandomStringUtils.randomAscii(LARGE_STRING_LENGTH);
	}

	public static int nextRandomInt() {
		return random.nextInt();
	}

	/**
	 * @return a positive random number
	 */
	public static Integer nextRandomInteger() {
		// nextInt gives 0 to Integer.MAX_VALUE - 2, so the result is 1 to 2147483646: never 0,
		// negative or Integer.MAX_VALUE.
		return Integer.valueOf(random.nextInt(Integer.MAX_VALUE - 1) + 1);
	}

	public static void nextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}

	public static byte[] createBigData() {
		return createBigData(BIG_DATA_SIZE);
	}

	public static byte[] createBigData(int size) {
		byte[] data = new byte[size];
		random.nextBytes(data);
		return data;
	}

	/**
	 * @return as many different positive random ids
	 */
	public static List<Integer> getRandomIdList(int size) {
		// The set drops duplicate draws and keeps the draw order; size 0 gives an empty list, a
		// negative size makes the set constructor throw IllegalArgumentException.
		Set<Integer> ids = new LinkedHashSet<Integer>(size);
		while (ids.size() < size) {
			ids.add(nextRandomInteger());
		}
		return new ArrayList<Integer>(ids);
	}

	public static List<Integer> getLargeIdList() {
		return getRandomIdList(LARGE_ID_LIST_SIZE);
	}

	/**
	 * @return the ids of the objects in random order
	 */
	public static List<Integer> shuffleIdSet(Collection<? extends IdentifiableDto> objects) {
		// Duplicate ids are kept.
		List<Integer> ids = new ArrayList<Integer>(objects.size());
		for (IdentifiableDto object : objects) {
			ids.add(object.getId());
		}
		Collections.shuffle(ids, random);
		return ids;
	}

	/**
	 * @return a new temporary file with the data, deleted when the JVM exits
	 */
	public static File createDataFile(byte[] data) {
		try {
			File file = File.createTempFile("cbtest", ".dat");
			// Marked before writing, so the file is deleted on exit even when writing fails.
			file.deleteOnExit();
			write(file, data);
			return file;
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * @return a new temporary file with random content, deleted when the JVM exits
	 */
	public static File createTestFile() {
		return createTestFile("cbtest", getRandomString());
	}

	/**
	 * @return a new temporary file with the content, deleted when the JVM exits
	 */
	public static File createTestFile(String prefix, String content) {
		try {
			// A null suffix gives ".tmp"; a prefix shorter than 3 characters makes createTempFile
			// throw IllegalArgumentException.
			File file = File.createTempFile(prefix, null);
			file.deleteOnExit();
			write(file, content.getBytes(StandardCharsets.UTF_8));
			return file;
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public static File createTestFile(String name, String content, File directory) {
		return createFile(name, content, directory);
	}

	/**
	 * @return the file of the name in the directory (created if missing), with the content
	 */
	public static File createFile(String name, String content, File directory) {
		// The mkdirs result is not checked: if the directory cannot be created, the write below
		// fails. The file is not deleted on exit, and an existing one is overwritten.
		directory.mkdirs();
		File file = new File(directory, name);
		write(file, content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static void write(File file, byte[] data) {
		// FileOutputStream truncates an existing file; the stream is always closed.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public static UserDto createUser() {
		UserDto user = new UserDto();
		user.setName(getRandomString());
		// Letters only, where the user name is alphanumeric.
		user.setFirstName(createEnglishCharacters());
		user.setLastName(createEnglishCharacters());
		user.setEmail(getRandomEmailAddress());
		user.setPassword(getRandomString());
		user.setRegistryDate(new Date());
		return user;
	}

	public static UserKeyDto createUserKey(UserDto user) {
		// The 512 bytes are random; nothing here parses them as an RSA key.
		byte[] encoded = new byte[512];
		nextBytes(encoded);
		return new UserKeyDto(user, getRandomString(), "RSA", "X.509", encoded);
	}

	public static RoleDto createRole() {
		RoleDto role = new RoleDto();
		role.setName(getRandomString());
		role.setDescription(getRandomString());
		return role;
	}

	public static GroupDto createGroup() {
		GroupDto group = new GroupDto();
		group.setName(getRandomString());
		return group;
	}

	/**
	 * @return a new project, created by a new user
	 */
	public static ProjectDto createProject() {
		ProjectDto project = new ProjectDto();
		project.setName(getRandomString());
		// Eight letters, upper-cased, so only 26 different characters per position.
		project.setKeyName(RandomStringUtils.randomAlphabetic(8).toUpperCase());
		project.setDescription(getRandomString());
		// Every project gets its own new user, who must be stored before the project.
		project.setCreatedBy(createUser());
		project.setCreatedAt(new Date());
		return project;
	}

	public static ProjectPreferencesDto createProjectPreferences() {
		ProjectPreferencesDto preferences = new ProjectPreferencesDto();
		preferences.setProject(createProject());
		return preferences;
	}

	public static TrackerDto createTracker() {
		return createTrackerOfType(TrackerTypeDto.BUG.getId().intValue());
	}

	public static TrackerDto createTaskTracker() {
		return createTrackerOfType(TrackerTypeDto.TASK.getId().intValue());
	}

	/**
	 * @return a new tracker of the type in a new project, created by the project's creator
	 */
	public static TrackerDto createTrackerOfType(int trackerTypeId) {
		ProjectDto project = createProject();
		TrackerDto tracker = new TrackerDto();
		tracker.setName(getRandomString());
		tracker.setKeyName(RandomStringUtils.randomAlphabetic(6).toUpperCase());
		tracker.setDescription(getRandomString());
		tracker.setIssueTypeId(Integer.valueOf(trackerTypeId));
		tracker.setProject(project);
		// Tracker and project share one user object, so only that user needs storing.
		tracker.setCreatedBy(project.getCreatedBy());
		tracker.setVisible(Boolean.TRUE);
		return tracker;
	}

	public static TrackerLayoutDto createTrackerLayout() {
		TrackerLayoutDto layout = new TrackerLayoutDto();
		layout.setTracker(createTracker());
		layout.setFields(new ArrayList<TrackerLayoutLabelDto>());
		return layout;
	}

	public static TrackerLayoutLabelDto createTrackerLayoutLabel() {
		TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
		field.setLabel(getRandomString());
		return field;
	}

	public static TrackerViewDto createTrackerView() {
		TrackerViewDto view = new TrackerViewDto();
		view.setName(getRandomString());
		view.setDescription(getRandomString());
		return view;
	}

	public static TrackerItemDto createTrackerItem() {
		return createTrackerItem(createTracker());
	}

	public static TrackerItemDto createTaskTrackerItem() {
		return createTrackerItem(createTaskTracker());
	}

	/**
	 * @return a new item of the tracker, submitted by the tracker's creator
	 */
	private static TrackerItemDto createTrackerItem(TrackerDto tracker) {
		TrackerItemDto item = new TrackerItemDto();
		item.setName(getRandomString());
		item.setDescription(getRandomString());
		item.setTracker(tracker);
		// The submitter is the tracker's creator, which is also the project's creator.
		item.setSubmitter(tracker.getCreatedBy());
		item.setSubmittedAt(new Date());
		return item;
	}

	public static TrackerItemCommentDto createTrackerItemComment() {
		TrackerItemCommentDto comment = new TrackerItemCommentDto();
		fillTrackerItemComment(comment);
		return comment;
	}

	public static TrackerItemAttachmentDto createTrackerItemAttachment() {
		TrackerItemAttachmentDto attachment = new TrackerItemAttachmentDto();
		// An attachment is filled like a comment: a new item in a new tracker, project and user.
		fillTrackerItemComment(attachment);
		attachment.setFilename(getRandomString() + ".txt");
		attachment.setMimeType("text/plain");
		return attachment;
	}

	private static void fillTrackerItemComment(TrackerItemCommentDto comment) {
		TrackerItemDto item = createTrackerItem();
		comment.setDescription(getRandomString());
		comment.setTrackerItem(item);
		comment.setSubmitter(item.getSubmitter());
		comment.setSubmittedAt(new Date());
	}

	public static ScmChangeSetDto createScmChangeSet() {
		return createScmChangeSet(createProject());
	}

	/**
	 * @return a new change set in the project, submitted by the project's creator, that refers to a
	 *         new item of a new tracker of the project
	 */
	public static ScmChangeSetDto createScmChangeSet(ProjectDto project) {
		UserDto submitter = project.getCreatedBy();
		// The new tracker's own project and creator are replaced below by the given project and
		// its creator, so they are left unused and need not be stored.
		TrackerDto tracker = createTracker();
		tracker.setProject(project);
		tracker.setCreatedBy(submitter);
		Set<TrackerItemDto> items = new LinkedHashSet<TrackerItemDto>();
		items.add(createTrackerItem(tracker));

		ScmChangeSetDto changeSet = new ScmChangeSetDto();
		changeSet.setProject(project);
		changeSet.setSubmitter(submitter);
		// The project may have no creator; then the submitter name stays null too.
		changeSet.setSubmitterName(submitter != null ? submitter.getName() : null);
		changeSet.setSubmittedAt(new Date());
		changeSet.setRevision(getRandomString());
		changeSet.setDescription(getRandomString());
		changeSet.setTrackerItems(items);
		return changeSet;
	}

	/**
	 * @return a new document in a new project, owned by the project's creator
	 */
	public static ArtifactDto createArtifact() {
		ProjectDto project = createProject();
		// The document's owner is the project's creator.
		ArtifactDto artifact = createPersonalArtifact(project.getCreatedBy());
		artifact.setProject(project);
		return artifact;
	}

	/**
	 * @return a new document of the owner, in no project
	 */
	public static ArtifactDto createPersonalArtifact(UserDto owner) {
		ArtifactDto artifact = new ArtifactDto();
		artifact.setTypeId(Integer.valueOf(FILE_TYPE));
		artifact.setName(getRandomString() + ".txt");
		artifact.setDescription(getRandomString());
		artifact.setOwner(owner);
		artifact.setCreatedAt(new Date());
		return artifact;
	}

	public static ArtifactAdditionalInfoDto createArtifactAdditionalInfo() {
		ArtifactAdditionalInfoDto info = new ArtifactAdditionalInfoDto();
		// Always positive, see nextRandomInteger.
		info.setPublishedRevision(nextRandomInteger());
		return info;
	}

	public static ArtifactStatusDto createArtifactStatus() {
		return new ArtifactStatusDto(createProject(), getRandomString());
	}

	public static ArtifactCommentDto createArtifactComment() {
		ArtifactCommentDto comment = new ArtifactCommentDto();
		fillArtifactComment(comment, createArtifact());
		return comment;
	}

	private static void fillArtifactComment(ArtifactCommentDto comment, ArtifactDto artifact) {
		comment.setArtifact(artifact);
		comment.setDescription(getRandomString());
		comment.setSubmitter(artifact.getOwner());
		comment.setSubmittedAt(new Date());
	}

	public static ArtifactHistoryEntryDto createArtifactHistoryEntry() {
		// No artifact or user is set; the caller links the entry.
		ArtifactHistoryEntryDto entry = new ArtifactHistoryEntryDto();
		entry.setComment(getRandomString());
		entry.setExecutedAt(new Date());
		return entry;
	}

	public static ArtifactApprovalWorkflowDto createArtifactApprovalWorkflow() {
		ProjectDto project = createProject();
		ArtifactApprovalWorkflowDto workflow = new ArtifactApprovalWorkflowDto();
		workflow.setName(getRandomString());
		workflow.setProject(project);
		workflow.setCreatedBy(project.getCreatedBy());
		workflow.setCreatedAt(new Date());
		return workflow;
	}

	public static ArtifactApprovalStepDto createArtifactApprovalStep() {
		ArtifactApprovalStepDto step = new ArtifactApprovalStepDto();
		step.setName(getRandomString());
		step.setApprovalWorkflow(createArtifactApprovalWorkflow());
		return step;
	}

	public static ArtifactApprovalHistoryEntryDto createArtifactApprovalHistoryEntry() {
		ArtifactApprovalHistoryEntryDto entry = new ArtifactApprovalHistoryEntryDto();
		entry.setComment(getRandomString());
		// Random, so a test cannot depend on either outcome.
		entry.setApproved(Boolean.valueOf(random.nextBoolean()));
		entry.setApprovedAt(new Date());
		return entry;
	}

	/**
	 * @return a new wiki page in a new project, owned by the project's creator
	 */
	public static WikiPageDto createWikiPage() {
		ProjectDto project = createProject();
		WikiPageDto page = new WikiPageDto(project, WIKIPAGE_TYPE);
		page.setName(getRandomString());
		page.setDescription(getRandomString());
		page.setOwner(project.getCreatedBy());
		page.setCreatedAt(new Date());
		return page;
	}

	public static WikiPageCommentDto createWikiPageComment() {
		WikiPageDto page = createWikiPage();
		WikiPageCommentDto comment = new WikiPageCommentDto();
		// The page is both the comment's artifact and its wiki page, and its owner is the
		// submitter.
		fillArtifactComment(comment, page);
		comment.setWikiPage(page);
		return comment;
	}

	/**
	 * @return a new association from a new document to another new document of the same owner
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static AssociationDto createAssociation() {
		ArtifactDto from = createArtifact();
		ArtifactDto to = createArtifact();
		// The second document gets the first one's owner, and its project the same creator, so
		// only one user needs storing; the second project's own new user is left unused.
		to.setOwner(from.getOwner());
		to.getProject().setCreatedBy(from.getOwner());
		AssociationDto association = new AssociationDto(from, to);
		association.setDescription(getRandomString());
		association.setSubmitter(from.getOwner());
		association.setSubmittedAt(new Date());
		return association;
	}

	/**
	 * @return a new build of a new repository in a new project, created by the project's creator
	 */
	public static BuildDto createBuild() {
		ProjectDto project = createProject();
		BuildDto build = new BuildDto();
		build.setName(getRandomString());
		build.setDescription(getRandomString());
		ScmRepositoryDto repository = new ScmRepositoryDto();
		repository.setName(getRandomString());
		repository.setProject(project);
		repository.setCreatedBy(project.getCreatedBy());
		build.setRepository(repository);
		// Build and repository share the project's creator.
		build.setCreatedBy(project.getCreatedBy());
		build.setCreatedAt(new Date());
		return build;
	}

	public static BuildLogDto createBuildLog() {
		BuildDto build = createBuild();
		BuildLogDto log = new BuildLogDto();
		log.setName(build.getName());
		log.setBuild(build);
		log.setStartedByUser(build.getCreatedBy());
		log.setStartDate(new Date());
		log.setStdOut(getRandomString());
		return log;
	}

	public static ChatMessageDto createChatMessage() {
		// The chat is a plain document in a new project; its owner submits the message.
		ArtifactDto chat = createArtifact();
		ChatMessageDto message = new ChatMessageDto();
		message.setChat(chat);
		message.setMessage(getRandomString());
		message.setSubmitter(chat.getOwner());
		message.setSubmittedAt(new Date());
		return message;
	}

	/**
	 * @return a new forum in a new project, created by the project's creator
	 */
	public static ForumDto createForum() {
		ProjectDto project = createProject();
		ForumDto forum = new ForumDto();
		forum.setName(getRandomString());
		forum.setDescription(getRandomString());
		forum.setProject(project);
		forum.setCreatedBy(project.getCreatedBy());
		forum.setCreatedAt(new Date());
		return forum;
	}

	public static ForumPostDto createForumPost() {
		ForumDto forum = createForum();
		ForumPostDto post = new ForumPostDto();
		post.setSubject(getRandomString());
		post.setDescription(getRandomString());
		post.setForum(forum);
		post.setSubmitter(forum.getCreatedBy());
		post.setSubmittedAt(new Date());
		return post;
	}

	public static InboxDto createInboxItem() {
		InboxDto inbox = new InboxDto();
		inbox.setName(getRandomString());
		inbox.setEmail(getRandomEmailAddress());
		// A fixed server and protocol; nothing here connects to them.
		inbox.setServer("localhost");
		inbox.setAccount(getRandomString());
		inbox.setPasswd(getRandomString());
		inbox.setProtocol("pop3");
		return inbox;
	}

	public static LabelDto createLabel() {
		LabelDto label = new LabelDto();
		label.setName(getRandomString());
		label.setDisplayName(getRandomString());
		// A label is in no project; its creator is a new user.
		label.setCreatedBy(createUser());
		label.setCreatedAt(new Date());
		return label;
	}

	public static SourceDirectoryDto createSourceDirectory() {
		SourceDirectoryDto directory = new SourceDirectoryDto();
		directory.setName(getRandomString());
		directory.setProject(createProject());
		return directory;
	}

	public static SourceFileDto createSourceFile() {
		SourceDirectoryDto directory = createSourceDirectory();
		SourceFileDto file = new SourceFileDto();
		file.setName(getRandomString() + ".java");
		file.setDirectory(directory);
		// The file is in the directory's project.
		file.setProject(directory.getProject());
		file.setLastModifiedAt(new Date());
		return file;
	}

	public static WorkflowTransitionDto createWorkflowTransition() {
		TrackerDto tracker = createTracker();
		WorkflowTransitionDto transition = new WorkflowTransitionDto();
		transition.setName(getRandomString());
		transition.setDescription(getRandomString());
		transition.setTracker(tracker);
		return transition;
	}

	public static WorkingSetDto createWorkingSet() {
		WorkingSetDto workingSet = new WorkingSetDto();
		workingSet.setName(getRandomString());
		workingSet.setDescription(getRandomString());
		// The owner is a new user, who must be stored first.
		workingSet.setUser(createUser());
		workingSet.setCreatedAt(new Date());
		return workingSet;
	}
}
