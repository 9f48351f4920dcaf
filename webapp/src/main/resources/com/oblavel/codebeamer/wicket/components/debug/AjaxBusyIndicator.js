/* The Wicket pages' busy indicator (AjaxBusyIndicator, which BaseWicketPage adds): a sign at the top of the page while its Ajax
   calls run, shown by Wicket's pre-call handler and hidden by its post-call and failure handlers. */
(function() {
	var sign = null;
	function show() {
		if (sign == null) {
			sign = document.createElement("div");
			sign.id = "ajaxBusyIndicator";
			sign.style.cssText = "position:fixed;top:0;right:0;z-index:10000;padding:2px 8px;background-color:#ffffcc;border:1px solid #cccc99;";
			sign.appendChild(document.createTextNode("Loading..."));
			document.body.appendChild(sign);
		}
		sign.style.display = "block";
	}
	function hide() {
		if (sign != null) {
			sign.style.display = "none";
		}
	}
	Wicket.Ajax.registerPreCallHandler(show);
	Wicket.Ajax.registerPostCallHandler(hide);
	Wicket.Ajax.registerFailureHandler(hide);
})();
