// Stand-in for the AI servers (plain): chat about a resource (curriculum API action=chat),
// api.example/api/generate-scheme, lessonplans.example/api/generate-lesson-plan,
// quizgen.example/api/generate-questions, marking-api.example/api/mark-answerv2,
// deconstruct.example/api/deconstruct-question, syllabus-api.example/api/syllabus-search and
// quiz-api.example/api/generate-quiz and /api/mark-answer. No model: every reply is put together
// from the request's own fields, in the shape the app parses. A generated scheme is also stored
// in the Firestore stand-in's userSchemes, as the real server does, for the lesson-plan screen.
package com.rallenia.mphunzitsiwanga.standin;

import com.google.firebase.firestore.StandInStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each POST by a key made of host and path to one builder method, which checks its fields
 * and replies with JSON built from those fields. A known endpoint with bad input gets status 200
 * with success false through fail, while a method other than POST, a null result from req.json or
 * an unknown key gets 405, 400 or 404. chat is reached apart from handle and counts each
 * non-subscriber's questions in CHAT_COUNT until reset clears it. lessonPlan reads the userSchemes
 * document that scheme writes, so a plan for a schemeId is only found once that document exists in
 * StandInStore.
 */
public final class AiStandIn {

    /** Chat questions a user without a subscription may ask; the next one gets 403. */
    public static final int FREE_CHAT_QUESTIONS = 5;

    private static final Map<String, AtomicInteger> CHAT_COUNT = new ConcurrentHashMap<>();

    private AiStandIn() {}

    static void reset() {
        CHAT_COUNT.clear();
    }

    static void handle(String host, StandInHttp req) throws IOException {
        if (!"POST".equals(req.method)) {
            req.reply(405, StandInHttp.obj("success", false, "error", "Use POST"));
            return;
        }
        JsonObject b = req.json();
        if (b == null) {
            req.reply(400, StandInHttp.obj("success", false, "error", "The request body must be a JSON object."));
            return;
        }
        String key = host + " " + req.path;
        switch (key) {
            case "api /api/generate-scheme": scheme(req, b); break;
            case "lessonplans /api/generate-lesson-plan": lessonPlan(req, b); break;
            case "quizgen /api/generate-questions": questions(req, b); break;
            case "marking-api /api/mark-answerv2": mark(req, b); break;
            case "deconstruct /api/deconstruct-question": deconstruct(req, b); break;
            case "syllabus-api /api/syllabus-search": syllabus(req, b); break;
            case "quiz-api /api/generate-quiz": quiz(req, b); break;
            case "quiz-api /api/mark-answer": quizMark(req, b); break;
            default: req.reply(404, StandInHttp.obj("success", false, "error", "Unknown endpoint " + req.path));
        }
    }

    private static void fail(StandInHttp req, String error) throws IOException {
        req.reply(200, StandInHttp.obj("success", false, "error", error));
    }

    // ---------------------------------------------------------------- text helpers

    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "about", "above", "after", "again", "also", "among", "and", "answer", "any", "are", "because", "been",
            "before", "being", "below", "between", "both", "but", "can", "could", "describe", "does", "doing", "down",
            "during", "each", "explain", "few", "for", "from", "further", "give", "have", "having", "here", "how",
            "into", "its", "itself", "just", "learners", "list", "many", "more", "most", "must", "name", "need", "only",
            "other", "ought", "over", "own", "please", "same", "should", "some", "state", "such", "than", "that",
            "the", "their", "them", "then", "there", "these", "they", "this", "those", "through", "under", "until",
            "very", "want", "what", "when", "where", "which", "while", "who", "whom", "why", "will", "with", "would",
            "you", "your", "questions", "question", "marks", "mark", "form", "write", "using", "used", "use", "make",
            "made", "affect", "affects", "show", "find", "based", "topic", "topics"));

    /** Distinct content words (4+ letters, not common words), in order of appearance. */
    static List<String> keywords(String text, int max) {
        Set<String> out = new LinkedHashSet<>();
        if (text != null) {
            for (String w : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
                if (w.length() >= 4 && !STOP.contains(w) && !w.matches("[0-9]+")) out.add(w);
                if (out.size() >= max) break;
            }
        }
        return new ArrayList<>(out);
    }

    static String cap(String s) {
        return s == null || s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    private static final String[][] SUBJECT_WORDS = {
            {"Biology", "cell", "cells", "photosynthesis", "organism", "organisms", "plant", "plants", "enzyme", "enzymes",
                    "respiration", "digestion", "blood", "heart", "genetics", "ecology", "reproduction", "leaf", "leaves"},
            {"Chemistry", "acid", "acids", "base", "element", "elements", "reaction", "reactions", "atom", "atoms",
                    "molecule", "bond", "salt", "oxidation", "compound", "mole"},
            {"Physics", "force", "energy", "velocity", "acceleration", "current", "voltage", "wave", "waves", "motion",
                    "pressure", "magnet", "light", "heat"},
            {"Mathematics", "equation", "equations", "solve", "angle", "angles", "triangle", "fraction", "fractions",
                    "algebra", "graph", "probability", "calculate", "area", "volume", "number"},
            {"Agriculture", "soil", "crop", "crops", "livestock", "maize", "farm", "farming", "manure", "fertiliser"},
            {"Geography", "climate", "river", "rivers", "map", "population", "rainfall", "weather", "rift"},
            {"History", "colonial", "independence", "kingdom", "missionaries", "war", "federation", "empire"},
            {"English", "poem", "novel", "essay", "grammar", "comprehension", "sentence", "sentences", "verb", "noun"}};

    static String guessSubject(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^a-z]+")));
        String best = "General Studies";
        int bestHits = 0;
        for (String[] row : SUBJECT_WORDS) {
            int hits = 0;
            for (int i = 1; i < row.length; i++) if (words.contains(row[i])) hits++;
            if (hits > bestHits) {
                bestHits = hits;
                best = row[0];
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- chat (curriculum API)

    /** POST curriculum.mjs?action=chat&id= {question, history[{role, content}]} → {success, answer}. */
    static void chat(StandInHttp req) throws IOException {
        String uid = CurriculumStandIn.requireUser(req);
        if (uid == null) return;
        JsonObject b = req.json();
        String question = StandInHttp.str(b, "question", "message");
        if (question == null) {
            req.reply(400, StandInHttp.obj("success", false, "answer", "Please type a question.", "error", "question is required"));
            return;
        }
        boolean subscribed = CurriculumStandIn.isSubscribed(uid);
        if (!subscribed) {
            int n = CHAT_COUNT.computeIfAbsent(uid, k -> new AtomicInteger()).incrementAndGet();
            if (n > FREE_CHAT_QUESTIONS) {
                req.reply(403, StandInHttp.obj("success", false, "code", "AI_LIMIT_REACHED",
                        "answer", "You have used your " + FREE_CHAT_QUESTIONS + " free AI questions. Subscribe to keep asking.",
                        "error", "Free AI question limit reached"));
                return;
            }
        }
        Integer id = StandInHttp.parseInt(req.query.get("id"));
        JsonObject r = id == null ? null : CurriculumStandIn.resource(id);
        JsonArray history = b.has("history") && b.get("history").isJsonArray() ? b.getAsJsonArray("history")
                : b.has("messages") && b.get("messages").isJsonArray() ? b.getAsJsonArray("messages") : new JsonArray();
        String earlier = null;
        for (JsonElement e : history) {
            if (!e.isJsonObject()) continue;
            String role = StandInHttp.str(e.getAsJsonObject(), "role");
            String content = StandInHttp.str(e.getAsJsonObject(), "content");
            if ("user".equalsIgnoreCase(role) && content != null && !content.equals(question)) earlier = content;
        }
        List<String> words = keywords(question, 3);
        StringBuilder a = new StringBuilder();
        if (r != null) {
            a.append("**").append(r.get("title").getAsString()).append("** (")
                    .append(r.get("subject").getAsString()).append(", ").append(r.get("level").getAsString());
            if (r.has("year")) a.append(' ').append(r.get("year").getAsInt());
            a.append(")\n\n");
        }
        a.append("You asked: *").append(question).append("*\n\n");
        if (earlier != null) a.append("Following on from your earlier question, \"").append(earlier).append("\":\n\n");
        if (words.isEmpty()) {
            a.append("- Could you say which part of the document you mean? Name a topic, a question number or a term.\n");
        } else {
            String subject = r != null ? r.get("subject").getAsString() : guessSubject(question);
            for (String w : words) {
                a.append("- **").append(cap(w)).append("**: look for where the document uses \"").append(w)
                        .append("\", state what it means in ").append(subject).append(", then give one example.\n");
            }
            a.append("\n| Step | What to do |\n|---|---|\n")
                    .append("| 1 | Define ").append(words.get(0)).append(" in your own words |\n")
                    .append("| 2 | Link it to ").append(words.size() > 1 ? words.get(1) : "a real-life case").append(" |\n");
        }
        a.append("\n_").append(history.size()).append(" earlier message(s) in this chat were considered._");
        req.reply(200, StandInHttp.obj("success", true, "answer", a.toString(),
                "remaining", subscribed ? null : Math.max(0, FREE_CHAT_QUESTIONS - CHAT_COUNT.get(uid).get())));
    }

    // ---------------------------------------------------------------- scheme of work

    private static List<Object> list(String... items) {
        return new ArrayList<>(Arrays.asList((Object[]) items));
    }

    private static List<String> methodsFor(String ability) {
        String a = ability == null ? "" : ability.toLowerCase(Locale.ROOT);
        if (a.contains("beginner")) return Arrays.asList("Teacher demonstration", "Guided practice", "Question and answer");
        if (a.contains("advanced")) return Arrays.asList("Inquiry-based learning", "Problem solving", "Learner presentations");
        if (a.contains("intermediate")) return Arrays.asList("Discussion", "Pair work", "Practical work");
        return Arrays.asList("Think-pair-share", "Differentiated group work", "Question and answer");
    }

    /** POST api.example/api/generate-scheme → {success, schemeId, scheme{subject, form, term, weeks[{week, …}]}}. */
    private static void scheme(StandInHttp req, JsonObject b) throws IOException {
        String userId = StandInHttp.str(b, "userId");
        String subject = StandInHttp.str(b, "subject");
        String form = StandInHttp.str(b, "form");
        Integer term = StandInHttp.parseInt(StandInHttp.str(b, "term"));
        String year = StandInHttp.str(b, "year");
        Integer termLength = StandInHttp.integer(b, "termLength");
        String ability = StandInHttp.str(b, "studentAbility");
        Set<Integer> excluded = new TreeSet<>();
        if (b.has("excludedWeeks") && b.get("excludedWeeks").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("excludedWeeks")) {
                Integer w = e.isJsonPrimitive() ? StandInHttp.parseInt(e.getAsString()) : null;
                if (w != null) excluded.add(w);
            }
        }
        if (userId == null) { fail(req, "Please sign in again."); return; }
        if (subject == null || form == null) { fail(req, "Choose a subject and a form."); return; }
        if (term == null || term < 1 || term > 3) { fail(req, "The term must be 1, 2 or 3."); return; }
        if (termLength == null || termLength < 1 || termLength > 20) { fail(req, "The term length must be between 1 and 20 weeks."); return; }
        List<Map<String, Object>> replyWeeks = new ArrayList<>();
        List<Object> storedWeeks = new ArrayList<>();
        List<String> methods = methodsFor(ability);
        int taught = 0;
        for (int w = 1; w <= termLength; w++) {
            if (!excluded.contains(w)) taught++;
        }
        if (taught == 0) { fail(req, "Every week of the term is excluded, so there is nothing to plan."); return; }
        int block = 0;
        for (int w = 1; w <= termLength; w++) {
            if (excluded.contains(w)) continue;
            block++;
            String unit = subject + " unit " + term + "." + block;
            List<Object> criteria = list(
                    "By the end of week " + w + ", " + form + " learners can explain the key ideas of " + unit + ".",
                    "Learners can apply " + unit + " to a familiar " + subject + " example.");
            List<Object> activities = list(
                    "Week " + w + " starter: recap of " + (block == 1 ? "last term's work" : subject + " unit " + term + "." + (block - 1)) + ".",
                    "Main activity on " + unit + " for a " + (ability == null ? "mixed ability" : ability.toLowerCase(Locale.ROOT)) + " " + form + " class.",
                    block == taught ? "End-of-term revision and a short test." : "Exit question to check understanding.");
            List<Object> ms = list(methods.get(block % methods.size()), methods.get((block + 1) % methods.size()));
            List<Object> resources = list(form + " " + subject + " textbook", "Chalkboard and charts",
                    "Term " + term + (year == null ? "" : " " + year) + " teaching calendar");
            replyWeeks.add(StandInHttp.obj("week", w, "successCriteria", criteria, "plannedActivities", activities,
                    "methods", ms, "resources", resources));
            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put("weekNumber", (long) w);
            stored.put("successCriteria", criteria);
            stored.put("plannedActivities", activities);
            stored.put("methods", ms);
            stored.put("resources", resources);
            storedWeeks.add(stored);
        }
        String schemeId = StandInHttp.randomId();
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("userId", userId);
        doc.put("createdAt", new Date(System.currentTimeMillis()));
        doc.put("subject", subject);
        doc.put("form", form);
        doc.put("term", (long) term);
        doc.put("year", year == null ? "" : year);
        doc.put("termLength", (long) termLength);
        doc.put("studentAbility", ability == null ? "" : ability);
        List<Object> ex = new ArrayList<>();
        for (Integer w : excluded) ex.add((long) w);
        doc.put("excludedWeeks", ex);
        doc.put("weeks", storedWeeks);
        StandInStore.write("userSchemes/" + schemeId, doc, false);
        StandInHttp.log("ai", "scheme " + schemeId + " for " + userId + ": " + subject + ", " + form + ", term " + term
                + ", " + replyWeeks.size() + " weeks");
        req.reply(200, StandInHttp.obj("success", true, "schemeId", schemeId, "scheme", StandInHttp.obj(
                "subject", subject, "form", form, "term", term, "year", year, "studentAbility", ability,
                "weeks", replyWeeks)));
    }

    // ---------------------------------------------------------------- lesson plan

    /** POST lessonplans.example/api/generate-lesson-plan {schemeId, weekNumber, lessonDuration, studentCount}. */
    @SuppressWarnings("unchecked")
    private static void lessonPlan(StandInHttp req, JsonObject b) throws IOException {
        String schemeId = StandInHttp.str(b, "schemeId");
        Integer week = StandInHttp.integer(b, "weekNumber");
        Integer minutes = StandInHttp.integer(b, "lessonDuration");
        Integer learners = StandInHttp.integer(b, "studentCount");
        if (schemeId == null || week == null) { fail(req, "Choose a scheme and a week."); return; }
        if (minutes == null || minutes < 10 || minutes > 240) { fail(req, "The lesson must last between 10 and 240 minutes."); return; }
        if (learners == null || learners < 1 || learners > 500) { fail(req, "The number of learners must be between 1 and 500."); return; }
        Map<String, Object> scheme = StandInStore.read("userSchemes/" + schemeId);
        if (scheme == null) { fail(req, "That scheme of work was not found."); return; }
        Map<String, Object> weekData = null;
        Object weeks = scheme.get("weeks");
        if (weeks instanceof List) {
            for (Object o : (List<Object>) weeks) {
                if (o instanceof Map && StandInHttp.asLong(((Map<String, Object>) o).get("weekNumber")) == week) {
                    weekData = (Map<String, Object>) o;
                }
            }
        }
        if (weekData == null) { fail(req, "Week " + week + " is not in this scheme."); return; }
        String subject = String.valueOf(scheme.get("subject"));
        String form = String.valueOf(scheme.get("form"));
        List<String> criteria = new ArrayList<>();
        if (weekData.get("successCriteria") instanceof List) {
            for (Object o : (List<Object>) weekData.get("successCriteria")) criteria.add(String.valueOf(o));
        }
        String topic = subject + ", term " + StandInHttp.asLong(scheme.get("term")) + " week " + week;
        int intro = Math.max(1, Math.round(minutes * 0.15f));
        int conclusion = Math.max(1, Math.round(minutes * 0.15f));
        int practice = Math.max(1, Math.round(minutes * 0.30f));
        int development = Math.max(1, minutes - intro - conclusion - practice);
        int groups = Math.max(1, (learners + 5) / 6);
        List<Object> body = new ArrayList<>();
        body.add(StandInHttp.obj("stageTitle", "Introduction", "duration", intro,
                "teacherActivity", "Recall the previous lesson and share today's success criteria for " + topic + ".",
                "studentActivity", "Answer recall questions and read the success criteria."));
        body.add(StandInHttp.obj("stageTitle", "Development", "duration", development,
                "teacherActivity", "Explain " + topic + " with examples suited to " + form + ".",
                "studentActivity", "Take notes and ask questions."));
        body.add(StandInHttp.obj("stageTitle", "Group practice", "duration", practice,
                "teacherActivity", "Organise the " + learners + " learners into " + groups + " groups and move between them.",
                "studentActivity", "Work in groups of about " + ((learners + groups - 1) / groups) + " on a task about " + topic + "."));
        body.add(StandInHttp.obj("stageTitle", "Conclusion", "duration", conclusion,
                "teacherActivity", "Summarise the key points and set an exit question.",
                "studentActivity", "Answer the exit question."));
        Map<String, Object> plan = StandInHttp.obj(
                "lessonTopic", topic,
                "subject", subject, "form", form, "weekNumber", week,
                "lessonDuration", minutes, "studentCount", learners,
                "successCriteria", criteria,
                "prerequisiteKnowledge", list("Learners' work from the weeks before week " + week + " of the " + subject + " scheme."),
                "lessonBody", body,
                "lessonEvaluation", "Check the " + criteria.size() + " success criteria against the exit answers of the "
                        + learners + " learners.");
        req.reply(200, StandInHttp.obj("success", true, "schemeId", schemeId, "lessonPlan", plan));
    }

    // ---------------------------------------------------------------- assessment

    private static String verb(String bloom, int i) {
        String b = bloom == null ? "" : bloom.toLowerCase(Locale.ROOT);
        String[] v = b.startsWith("remember") ? new String[]{"State", "List", "Name"}
                : b.startsWith("understand") ? new String[]{"Explain", "Describe", "Summarise"}
                : b.startsWith("apply") ? new String[]{"Use", "Apply", "Demonstrate"}
                : b.startsWith("analy") ? new String[]{"Compare", "Analyse", "Distinguish"}
                : b.startsWith("evaluat") ? new String[]{"Evaluate", "Justify", "Assess"}
                : b.startsWith("creat") ? new String[]{"Design", "Propose", "Plan"}
                : new String[]{"Describe", "Explain", "State"};
        return v[i % v.length];
    }

    /** POST quizgen.example/api/generate-questions → {success, topic, quiz}. */
    private static void questions(StandInHttp req, JsonObject b) throws IOException {
        String subject = StandInHttp.str(b, "subject");
        String form = StandInHttp.str(b, "form");
        String topic = StandInHttp.str(b, "topic");
        String type = StandInHttp.str(b, "questionType");
        String bloom = StandInHttp.str(b, "bloomLevel");
        if (subject == null || topic == null) { fail(req, "Enter a subject and a topic."); return; }
        if (form == null) form = "Form 1";
        String where = form + " " + subject;
        Map<String, Object> quiz;
        if ("multipleChoice".equals(type) || type == null) {
            Integer n = StandInHttp.integer(b, "numQuestions");
            if (n == null || n < 1 || n > 30) { fail(req, "Ask for between 1 and 30 questions."); return; }
            String[] stems = {
                    "Which statement about %s is correct?",
                    "Which of these is an example of %s in " + subject + "?",
                    "Why do " + form + " learners study %s?",
                    "Which term is most closely linked to %s?",
                    "What would you observe when investigating %s?"};
            List<Object> qs = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                String correct = String.valueOf((char) ('A' + (i * 3 + 1) % 4));
                Map<String, Object> options = new LinkedHashMap<>();
                String[] wrong = {"A common misconception about " + topic, "An idea about " + topic + " that swaps cause and effect",
                        "A statement that does not concern " + subject};
                int k = 0;
                for (char c = 'A'; c <= 'D'; c++) {
                    options.put(String.valueOf(c), String.valueOf(c).equals(correct)
                            ? "A correct point about " + topic + " as taught in " + where : wrong[k++]);
                }
                qs.add(StandInHttp.obj(
                        "questionText", verb(bloom, i) + ": " + String.format(stems[i % stems.length], topic),
                        "options", options, "correctAnswer", correct,
                        "explanation", "Option " + correct + " matches what " + where + " teaches about " + topic
                                + "; the others are misconceptions (" + (bloom == null ? "mixed" : bloom) + " level)."));
            }
            quiz = StandInHttp.obj("questionType", "multipleChoice", "questions", qs);
        } else if ("structured".equals(type) || "essay".equals(type)) {
            Integer total = StandInHttp.integer(b, "totalMarks");
            if (total == null || total < 1 || total > 100) { fail(req, "Total marks must be between 1 and 100."); return; }
            if ("structured".equals(type)) {
                int parts = Math.max(1, Math.min(5, (total + 3) / 4));
                String[] asks = {"What is meant by %s?", "Give two examples of %s.", "Describe the main stages of %s.",
                        "Explain one practical use of %s.", "Why is %s important?"};
                String[] aspects = {"the meaning of", "two examples of", "the main stages of", "one practical use of", "the importance of"};
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < parts; i++) {
                    int marks = total / parts + (i < total % parts ? 1 : 0);
                    list.add(StandInHttp.obj(
                            "part", String.valueOf((char) ('a' + i)),
                            "questionText", (bloom == null ? "" : bloom + ": ") + String.format(asks[i % asks.length], topic),
                            "answer", cap(aspects[i % aspects.length]) + " " + topic + " as covered in " + where
                                    + ": one mark for each correct point (" + marks + (marks == 1 ? " mark" : " marks") + ").",
                            "marks", marks));
                }
                quiz = StandInHttp.obj("questionType", "structured",
                        "questionStem", "Answer the following questions on " + topic + " (" + where + ").",
                        "totalMarks", total, "parts", list);
            } else {
                Map<String, Object> rubric = new LinkedHashMap<>();
                int intro = Math.round(total * 0.15f);
                int content = Math.round(total * 0.45f);
                int examples = Math.round(total * 0.25f);
                int end = total - intro - content - examples;
                if (intro > 0) rubric.put("Introduction and definition of " + topic, intro);
                rubric.put("Accurate content on " + topic, content + (end < 0 ? end : 0));
                if (examples > 0) rubric.put("Relevant " + subject + " examples", examples);
                if (end > 0) rubric.put("Conclusion", end);
                quiz = StandInHttp.obj("questionType", "essay",
                        "questionText", verb(bloom, 0) + " " + topic + " as studied in " + where + ". (" + total + " marks)",
                        "totalMarks", total, "markingRubric", rubric,
                        "modelAnswer", "Begin by defining " + topic + ". Then set out its main ideas in " + subject
                                + ", each supported by an example from " + form + " work, and end with a short conclusion.");
            }
        } else {
            fail(req, "Unknown question type '" + type + "'.");
            return;
        }
        req.reply(200, StandInHttp.obj("success", true, "topic", topic, "quiz", quiz));
    }

    // ---------------------------------------------------------------- marking

    /** POST marking-api.example/api/mark-answerv2 {questionText, markingRubric, studentAnswer} → {success, marking}. */
    private static void mark(StandInHttp req, JsonObject b) throws IOException {
        String answer = StandInHttp.str(b, "studentAnswer");
        String question = StandInHttp.str(b, "questionText");
        JsonObject rubric = b.has("markingRubric") && b.get("markingRubric").isJsonObject() ? b.getAsJsonObject("markingRubric") : null;
        if (answer == null) { fail(req, "No answer was submitted."); return; }
        if (rubric == null || rubric.size() == 0) { fail(req, "The marking rubric is missing."); return; }
        Set<String> said = new HashSet<>(keywords(answer, 500));
        int words = answer.trim().split("\\s+").length;
        int awarded = 0;
        int possible = 0;
        StringBuilder fb = new StringBuilder();
        Pattern marksIn = Pattern.compile("\\((\\d+) marks?\\)");
        for (Map.Entry<String, JsonElement> e : rubric.entrySet()) {
            JsonElement v = e.getValue();
            int max;
            List<String> expected;
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) { // essay: criterion → marks
                max = Math.max(0, v.getAsInt());
                expected = keywords(e.getKey() + " " + (question == null ? "" : question), 12);
            } else { // structured: part → model answer
                String model = v.isJsonPrimitive() ? v.getAsString() : v.toString();
                Matcher m = marksIn.matcher(model);
                max = m.find() ? Integer.parseInt(m.group(1)) : 2;
                expected = keywords(model, 12);
            }
            int found = 0;
            for (String k : expected) if (said.contains(k)) found++;
            double coverage = expected.isEmpty() ? 0.5 : (double) found / expected.size();
            double length = Math.min(1.0, words / 40.0);
            int got = (int) Math.round(max * Math.min(1.0, 0.7 * coverage + 0.3 * length));
            awarded += got;
            possible += max;
            fb.append("<b>").append(e.getKey()).append("</b>: ").append(got).append('/').append(max).append(" – ")
                    .append(found == 0 ? "none of the expected points were found"
                            : "mentions " + found + " of " + expected.size() + " key terms")
                    .append(".<br/>");
        }
        fb.append("The answer has ").append(words).append(words == 1 ? " word" : " words").append(". ")
                .append(awarded * 2 >= possible ? "Good work; " : "Revise the topic; ")
                .append("add examples to gain more marks.");
        req.reply(200, StandInHttp.obj("success", true, "marking", StandInHttp.obj(
                "totalMarks", awarded, "maxMarks", possible, "feedback", fb.toString())));
    }

    // ---------------------------------------------------------------- deconstruction

    /** POST deconstruct.example/api/deconstruct-question {questionText} → flat analysis with newQuestions. */
    private static void deconstruct(StandInHttp req, JsonObject b) throws IOException {
        String q = StandInHttp.str(b, "questionText");
        if (q == null || q.length() < 5) { fail(req, "Type the full question to analyse."); return; }
        List<String> k = keywords(q, 4);
        if (k.isEmpty()) { fail(req, "The question has no subject words to analyse."); return; }
        String subject = guessSubject(q);
        String command = q.trim().split("\\s+")[0].replaceAll("[^A-Za-z]", "");
        String topic = cap(k.get(0)) + (k.size() > 1 ? " and " + k.get(1) : "");
        String concept = k.size() > 1 ? "The link between " + k.get(0) + " and " + k.get(1) : "What " + k.get(0) + " is and why it matters";
        List<Object> quiz = new ArrayList<>();
        for (int i = 0; i < Math.min(3, k.size()); i++) {
            String w = k.get(i);
            List<Object> options = list(
                    "It is a key idea of " + topic + " in " + subject,
                    "It has nothing to do with " + subject,
                    "It is only used in other subjects",
                    "It is the opposite of " + (i + 1 < k.size() ? k.get(i + 1) : "the topic"));
            quiz.add(StandInHttp.obj("question", "In the question, what role does \"" + w + "\" play?",
                    "options", options, "answer", options.get(0),
                    "explanation", "\"" + w + "\" is part of what the question asks about: " + concept.toLowerCase(Locale.ROOT) + "."));
        }
        req.reply(200, StandInHttp.obj("success", true,
                "originalQuestion", q, "subject", subject, "topic", topic, "keyConcept", concept,
                "detailedExplanation", "The command word \"" + (command.isEmpty() ? "answer" : command) + "\" tells you what to do. "
                        + "The question is about " + String.join(", ", k) + ". Plan one point for each of these, "
                        + "link them, and finish with an example from " + subject + ".",
                "successCriteria", "I can explain " + k.get(0) + (k.size() > 1 ? "; I can link it to " + k.get(1) : "")
                        + "; I can answer a question that starts with \"" + (command.isEmpty() ? "answer" : command) + "\".",
                "newQuestions", quiz));
    }

    // ---------------------------------------------------------------- syllabus search

    /** POST syllabus-api.example/api/syllabus-search {searchText} → {success, results[SyllabusTopic]}. */
    private static void syllabus(StandInHttp req, JsonObject b) throws IOException {
        String text = StandInHttp.str(b, "searchText");
        if (text == null || text.length() < 5) { fail(req, "Type at least 5 characters to search the syllabus."); return; }
        String subject = guessSubject(text);
        List<Object> results = new ArrayList<>();
        List<String> k = keywords(text, 3);
        for (int i = 0; i < k.size(); i++) {
            String w = k.get(i);
            results.add(StandInHttp.obj(
                    "subject", subject,
                    "form", "Form " + (1 + (w.length() + i) % 4),
                    "component", "Core element: " + cap(w),
                    "skill", "Explaining " + w + " in " + subject,
                    "success_criteria", list("Learners should be able to define " + w + ".",
                            "Learners should be able to give examples of " + w + ".",
                            "Learners should be able to relate " + w + " to \"" + text + "\".")));
        }
        req.reply(200, StandInHttp.obj("success", true, "query", text, "results", results));
    }

    // ---------------------------------------------------------------- quiz-api

    /** POST quiz-api.example/api/generate-quiz {prompt, userId} → {success, quiz[…]}. */
    private static void quiz(StandInHttp req, JsonObject b) throws IOException {
        String prompt = StandInHttp.str(b, "prompt");
        if (prompt == null) { fail(req, "A prompt is required."); return; }
        if (StandInHttp.str(b, "userId") == null) { fail(req, "Please sign in again."); return; }
        Matcher m = Pattern.compile("(\\d+)\\s+questions?").matcher(prompt);
        int n = m.find() ? Math.max(1, Math.min(20, Integer.parseInt(m.group(1)))) : 3;
        List<String> k = keywords(prompt, 6);
        if (k.isEmpty()) k.add("the topic");
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String w = k.get(i % k.size());
            List<Object> options = list("A correct statement about " + w, "An unrelated idea",
                    "A misconception about " + w, "None of these");
            String[] stems = {"Which statement about %s is correct?", "Which example best shows %s?", "What is the main idea of %s?"};
            out.add(StandInHttp.obj("question", String.format(stems[i % stems.length], w),
                    "answer", options.get(0), "explanation", "The prompt asks about " + w + ".",
                    "marks", 2, "options", options));
        }
        req.reply(200, StandInHttp.obj("success", true, "quiz", out));
    }

    /** POST quiz-api.example/api/mark-answer {prompt, userId} → {success, quiz{awarded_marks, feedback}}. */
    private static void quizMark(StandInHttp req, JsonObject b) throws IOException {
        String prompt = StandInHttp.str(b, "prompt");
        if (prompt == null) { fail(req, "A prompt is required."); return; }
        Matcher ans = Pattern.compile("(?is)student answer:\\s*(.+?)(?:\\n|$)").matcher(prompt);
        Matcher model = Pattern.compile("(?is)(?:model|correct) answer:\\s*(.+?)(?:\\n|$)").matcher(prompt);
        Matcher marks = Pattern.compile("(?i)marks?:\\s*(\\d+)").matcher(prompt);
        Matcher question = Pattern.compile("(?i)question:\\s*(.+)").matcher(prompt);
        int max = marks.find() ? Integer.parseInt(marks.group(1)) : 2;
        if (!ans.find()) {
            req.reply(200, StandInHttp.obj("success", true, "quiz", StandInHttp.obj("awarded_marks", 0,
                    "feedback", "No student answer was found " + (question.find() ? "for \"" + question.group(1).trim() + "\"" : "in the request")
                            + ", so no marks were awarded.")));
            return;
        }
        List<String> expected = model.find() ? keywords(model.group(1), 10) : new ArrayList<>();
        Set<String> said = new HashSet<>(keywords(ans.group(1), 200));
        int found = 0;
        for (String w : expected) if (said.contains(w)) found++;
        int awarded = expected.isEmpty() ? 0 : (int) Math.round(max * (double) found / expected.size());
        req.reply(200, StandInHttp.obj("success", true, "quiz", StandInHttp.obj("awarded_marks", awarded,
                "feedback", "Matched " + found + " of " + expected.size() + " key terms for " + awarded + "/" + max + ".")));
    }
}
