package com.oblavel.codebeamer.controller.agile;

/**
 * Form backing the cardboard configuration page. The arrays minimum, maximum, names, ids and
 * statuses are indexed by column, so entry i of each describes the same column. Every field may be
 * null when the request leaves it out.
 */
public class CardboardConfigurationForm {
	
	/** minimum value of tasks for column */
	private Integer[] minimum;
	
	/** maximum value of tasks for column */
	private Integer[] maximum;
	
	/** flag indicating issues recursively */
	private Boolean recursive;
	
	/** Title of columns */
	private String[] names;

	/** ID of columns */
	private Integer[] ids;
	
	/** statuses of column */
	private String[][] statuses;

	/** user photo display in the title bar **/
	private Boolean displayUserPhoto;
	
	/** story point display in the title bar **/
	private Boolean displayStoryPoint;
	
	/** priority display in the title bar **/
	private Boolean displayPriority;
	
	/** user story display in the title bar **/
	private Boolean displayUserStory;
	
	/** release display in the title bar **/
	private Boolean displayReleases;
	
	/** assignees display in the title bar **/
	private Boolean displayAssignees;
	
	/** number of cards loaded in initial round **/
	private Integer displayCardNumber;

	/**
	 * Returns the stored array itself, so changes made by the caller show up in the form.
	 */
	public final Integer[] getMinimum() {
		return minimum;
	}

	public final Integer[] getMaximum() {
		return maximum;
	}

	/**
	 * Keeps the given array reference without copying it. Null entries mean no lower limit for
	 * that column.
	 */
	public final void setMinimum(Integer[] minimum) {
		this.minimum = minimum;
	}

	/**
	 * Null entries mean no upper limit for that column. The validator reads this array at the same
	 * indices as the minimum array.
	 */
	public final void setMaximum(Integer[] maximum) {
		this.maximum = maximum;
	}

	public final Boolean getRecursive() {
		return recursive;
	}

	public final void setRecursive(Boolean recursive) {
		this.recursive = recursive;
	}

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public final Integer[] getIds() {
		return ids;
	}

	public final void setIds(Integer[] ids) {
		this.ids = ids;
	}

	public final String[][] getStatuses() {
		return statuses;
	}

	/**
	 * One array of statuses per column, in the same order as names and ids.
	 */
	public final void setStatuses(String[][] statuses) {
		this.statuses = statuses;
	}

	public Boolean getDisplayUserPhoto() {
		return displayUserPhoto;
	}

	public void setDisplayUserPhoto(Boolean displayUserPhoto) {
		this.displayUserPhoto = displayUserPhoto;
	}

	public Boolean getDisplayStoryPoint() {
		return displayStoryPoint;
	}

	public void setDisplayStoryPoint(Boolean displayStoryPoint) {
		this.displayStoryPoint = displayStoryPoint;
	}

	public Boolean getDisplayPriority() {
		return displayPriority;
	}

	public void setDisplayPriority(Boolean displayPriority) {
		this.displayPriority = displayPriority;
	}

	public Boolean getDisplayUserStory() {
		return displayUserStory;
	}

	public void setDisplayUserStory(Boolean displayUserStory) {
		this.displayUserStory = displayUserStory;
	}

	public Boolean getDisplayReleases() {
		return displayReleases;
	}

	public void setDisplayReleases(Boolean displayReleases) {
		this.displayReleases = displayReleases;
	}

	public Boolean getDisplayAssignees() {
		return displayAssignees;
	}

	public void setDisplayAssignees(Boolean displayAssignees) {
		this.displayAssignees = displayAssignees;
	}

	public Integer getDisplayCardNumber() {
		return displayCardNumber;
	}
	
	/**
	 * Stores the value as given. The model builder caps its use at 500 cards.
	 */
	public void setDisplayCardNumber(Integer displayCardNumber) {
		this.displayCardNumber = displayCardNumber;
	}
	
}
