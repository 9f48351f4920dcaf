/* The diff viewer pages (AbstractDiffViewerPage): a changed revision choice shows the difference of the new pair. */
function onRevisionSelectChange(select) {
	if (select && select.form) {
		select.form.submit();
	}
}
