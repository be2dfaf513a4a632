<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Add a custom exam link</title>
</head>
<body>
<h1>Add a custom exam link</h1>
<c:choose>
  <c:when test="${empty examList}">
    <p>The vendor lists no custom exam for this site.</p>
  </c:when>
  <c:otherwise>
    <form id="examForm" method="post" action="createexam">
      <input type="hidden" name="course_id" value="<c:out value='${courseId}'/>">
      <input type="hidden" name="parent_id" value="<c:out value='${parentId}'/>">
      <input type="hidden" name="examCDId" id="examCDId" value="">
      <input type="hidden" name="examISBN" id="examISBN" value="">
      <input type="hidden" name="examRowId" id="examRowId" value="">

      <p><label>Teacher<br>
        <select id="teacher">
          <c:forEach var="teacher" items="${teacherList}">
            <c:if test="${not empty currentTeacher and teacher.teacherGuid == currentTeacher}">
              <option value="<c:out value='${teacher.teacherGuid}'/>" selected><c:out value="${teacher.firstName} ${teacher.lastName}"/></option>
            </c:if>
          </c:forEach>
          <c:forEach var="teacher" items="${teacherList}">
            <c:if test="${empty currentTeacher or teacher.teacherGuid != currentTeacher}">
              <option value="<c:out value='${teacher.teacherGuid}'/>"><c:out value="${teacher.firstName} ${teacher.lastName}"/></option>
            </c:if>
          </c:forEach>
          <option value=""${empty currentTeacher ? ' selected' : ''}>All teachers</option>
        </select></label></p>

      <p><label>Exam<br>
        <select name="testoutExam" id="exam" required>
          <c:forEach var="exam" items="${examList}">
            <option value="<c:out value='${exam.customExamGuid}'/>" data-teacher="<c:out value='${exam.teacherGuid}'/>"${exam.selectable ? '' : ' disabled'}><c:out value="${exam.title}"/></option>
          </c:forEach>
        </select></label></p>

      <p><label>Link title<br>
        <input type="text" name="examTitle" id="examTitle" size="50" required value=""></label></p>

      <p><label>Gradebook prefix<br>
        <input type="text" name="prefix" size="30" value=""></label></p>

      <p><label><input type="checkbox" name="transferScoresCheck" value="on" checked> Transfer scores to the gradebook</label></p>

      <p><label>Points possible<br>
        <input type="number" name="possPoints" min="0" step="any" required value="<c:out value='${possPoints}'/>"></label></p>

      <c:choose>
        <c:when test="${allowLicenses and allowActivationCodes}">
          <fieldset>
            <legend>Access</legend>
            <label><input type="radio" name="actOptions" value="1" checked> Students enter activation codes</label><br>
            <label><input type="radio" name="actOptions" value="2"> Students use licences</label>
          </fieldset>
        </c:when>
        <c:otherwise>
          <input type="hidden" name="actOptions" value="${allowActivationCodes ? '1' : '2'}">
        </c:otherwise>
      </c:choose>

      <p><button type="submit" id="submitButton">Add exam link</button></p>
    </form>
    <script>
    (function () {
      var exams = [];
      try { exams = JSON.parse("${examListJson}"); } catch (e) { exams = []; }
      var teacherSel = document.getElementById('teacher');
      var examSel = document.getElementById('exam');

      function examByGuid(guid) {
        for (var i = 0; i < exams.length; i++) {
          if (String(exams[i].examGuid) === guid) { return exams[i]; }
        }
        return null;
      }
      function showExam() {
        var exam = examSel.selectedIndex >= 0 ? examByGuid(examSel.value) : null;
        document.getElementById('examCDId').value = exam ? exam.cdId : '';
        document.getElementById('examISBN').value = exam ? exam.isbn : '';
        document.getElementById('examRowId').value = exam ? exam.rowId : '';
        document.getElementById('examTitle').value = exam ? exam.title : '';
        document.getElementById('submitButton').disabled = !exam;
      }
      function filterExams() {
        var teacher = teacherSel.value;
        var firstShown = -1;
        for (var i = 0; i < examSel.options.length; i++) {
          var option = examSel.options[i];
          var shown = teacher === '' || option.getAttribute('data-teacher') === teacher;
          option.hidden = !shown;
          if (shown && !option.disabled && firstShown < 0) { firstShown = i; }
        }
        var current = examSel.options[examSel.selectedIndex];
        if (!current || current.hidden || current.disabled) { examSel.selectedIndex = firstShown; }
        showExam();
      }
      teacherSel.addEventListener('change', filterExams);
      examSel.addEventListener('change', showExam);
      filterExams();
    })();
    </script>
  </c:otherwise>
</c:choose>
</body>
</html>
