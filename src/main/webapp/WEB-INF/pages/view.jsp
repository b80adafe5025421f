<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>View</title></head>
<body>
	<c:if test="${not empty report}">
		<h1>Plan: <c:out value="${report.report.name}" /></h1>
		<p>Identifier <c:out value="${report.report.id}" />, answering the definition <c:out value="${report.report.definition.id}" /></p>
		<dl>
			<c:forEach var="topic" items="${report.report.topicList}">
				<dt><c:out value="${topic.id}" /></dt>
				<dd><c:out value="${topic.stringValue}" /></dd>
			</c:forEach>
		</dl>
	</c:if>
	<c:if test="${not empty definition}">
		<h2>Definition: <c:out value="${definition.report.name}" /></h2>
		<p>Identifier <c:out value="${definition.report.id}" /></p>
		<ul>
			<c:forEach var="topic" items="${definition.report.topicList}">
				<li><c:out value="${topic.id}" />: <c:out value="${topic.name}" /></li>
			</c:forEach>
		</ul>
	</c:if>
	<p><a href="index">Home</a></p>
</body>
</html>
