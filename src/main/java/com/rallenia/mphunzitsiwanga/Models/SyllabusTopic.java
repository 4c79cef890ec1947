/*
 * Read-only syllabus entry for a subject and form, with its component, skill and success criteria.
 */
package com.rallenia.mphunzitsiwanga.Models;

import java.util.List;

public class SyllabusTopic {
    private String subject;
    private String form;
    private String component;
    private String skill;
    /**
     * The snake_case field name is the key that field-name mapping matches, while the getter uses
     * camel case.
     */
    private List<String> success_criteria;

    // --- Getters ---
    public String getSubject() { return subject; }
    public String getForm() { return form; }
    public String getSkill() { return skill; }
    public String getComponent() { return component; }
    public List<String> getSuccessCriteria() { return success_criteria; }
}
