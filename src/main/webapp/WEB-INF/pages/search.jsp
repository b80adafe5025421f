<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>Search</title></head>
<body>
	<h1>Search</h1>
	<form action="search" method="get">
		<input name="text" value="${fn:escapeXml(param.text)}" />
		<select name="scope">
			<option value="all">all</option>
			<option>plans</option>
			<option>definitions</option>
		</select>
		<input type="submit" value="Search" />
	</form>
	<c:if test="${not empty sessionScope.result}">
		<c:set var="size" value="${sessionScope.result.pageSize}" />
		<c:set var="current" value="${empty param.page ? 1 : param.page}" />
		<c:forEach var="hit" items="${sessionScope.result.results}" begin="${(current - 1) * size}" end="${current * size - 1}">
			<div>
				<a href="<c:url value="view"><c:param name="urn" value="${hit.identifier}" /></c:url>"><c:out value="${hit.name}" /></a>
				${hit.detail}
			</div>
		</c:forEach>
		<p>
			<c:out value="${fn:length(sessionScope.result.results)}" /> found. Page:
			<c:forEach var="number" begin="1" end="${(fn:length(sessionScope.result.results) + size - 1) / size}">
				<a href="search?page=${number}">${number}</a>
			</c:forEach>
		</p>
	</c:if>
	<p><a href="index">Home</a></p>
</body>
</html>
