package com.quadanex.cleanrobot.bean;

/**
 * A question and its answer on the help page.
 */
public class HelpInfo {
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
