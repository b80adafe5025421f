<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Catalog</title></head>
<body>
	<h1>Catalog</h1>
	<ul>
		<c:forEach var="item" items="${catalog.itemList}">
			<li><a href="<c:url value="view"><c:param name="urn" value="${item.id}" /></c:url>"><c:out value="${item.name}" /></a>
				(<c:out value="${item.id}" />)</li>
		</c:forEach>
	</ul>
	<p><a href="index">Home</a></p>
</body>
</html>
