// The script action of TrackerItemScreensTest's transition (customScriptExecutor, before the transition is saved):
// it writes into the item's description which transition ran it
subject.setDescription("Started by the script of " + transition.getName());
