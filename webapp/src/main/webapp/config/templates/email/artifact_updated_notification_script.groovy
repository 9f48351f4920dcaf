// Runs before the mail about a updated document (DefaultArtifactListener, NotificationRenderer): the document's
// project, which it names by id only, gets its name for the mail's "of <project>"; the mail is always sent
def project = binding.variables.get("project")
if (project != null && project.name == null && project.id != null) {
	project.name = applicationContext.getBean("projectDao").findById(project.id)?.name
}
return true
