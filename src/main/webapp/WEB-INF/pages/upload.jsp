<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Upload</title></head>
<body>
	<h1>Upload a definition or a plan</h1>
	<form action="upload" method="post" enctype="multipart/form-data">
		<input type="file" name="file" />
		<label><input type="checkbox" name="forceUpdate" value="true" /> Force update</label>
		<input type="submit" value="Upload" />
	</form>
	<c:if test="${not empty fileName}">
		<h2><c:out value="${fileName}" /></h2>
		<c:if test="${success}"><p>Stored.</p></c:if>
	</c:if>
	<c:forEach var="error" items="${errors}">
		<p><c:out value="${error}" /></p>
	</c:forEach>
	<c:if test="${not empty xml}"><pre><c:out value="${xml}" /></pre></c:if>
	<p><a href="index">Home</a></p>
</body>
</html>
