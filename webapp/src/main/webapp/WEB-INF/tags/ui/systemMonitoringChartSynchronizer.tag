<%@ tag body-content="empty" pageEncoding="UTF-8" %>
<script type="text/javascript">
// Keeps the monitoring charts of a page on the same time range: each chart container names its values in data-values.
document.querySelectorAll("div.systemMonitoringChart").forEach(function(chart, index) { chart.setAttribute("data-chart-index", index); });
</script>
