// Practice and jamming question pages: the functions the app calls and the Android bridge calls they make.
var q = null, skillName = '', correctText = '', correctAnswerText = '', status = '', parts = null;
function $(id) { return document.getElementById(id); }
function setQuestionJson(v) { q = v.data || v; }
function setSkillName(v) { skillName = v; }
function setCorrectBanner(v) { correctText = v; }
function setCorrectAnswerBanner(v) { correctAnswerText = v; }
function setLowerGradeClassroom(v) { document.body.className = v ? 'lower' : ''; }
function setAnswerStatus(v) { status = v; }
function setPartsCorrect(v) { parts = v; }
function run() {
    $('skill').textContent = skillName;
    $('header').textContent = q.questionHeader ? q.questionHeader + ' ' + q.questionNumber : '';
    $('prompt').innerHTML = q.question.prompt;
    $('answer').value = '';
    $('answer').disabled = false;
    $('result').innerHTML = '';
    if (Android.onQuestionDisplayed) Android.onQuestionDisplayed();
}
function getAnswerValue() { Android.submitAnswerValue(JSON.stringify([$('answer').value.trim()])); }
function result(cls, text) {
    $('answer').disabled = true;
    $('result').className = cls;
    $('result').innerHTML = '<span></span> <a href="#" onclick="Android.goToNextQuestion(); return false">&#10140;</a>';
    $('result').firstChild.textContent = text;
}
function displayUserIsCorrect() { result('CORRECT', correctText); }
function displayUserIsIncorrect(a) { result('INCORRECT', correctAnswerText + ' ' + a.join(', ')); }
function onMathQuillKeyPress(exp) {
    var i = $('answer'), p = i.selectionStart;
    i.value = i.value.slice(0, p) + exp + i.value.slice(i.selectionEnd);
    i.setSelectionRange(p + exp.length, p + exp.length);
}
function onMoveCursor(n) { var i = $('answer'), p = Math.max(0, i.selectionStart + n); i.setSelectionRange(p, p); }
function adjustFocusedView() { $('answer').scrollIntoView(false); }
function focusCRBox() { $('answer').focus(); }
function onAudioBusy(id) { $(id).className = 'busy'; }
function onAudioPlaying(id) { $(id).className = 'playing'; }
function onAudioStopped(id) { $(id).className = ''; }
function onAudioError(id) { $(id).className = 'error'; }
