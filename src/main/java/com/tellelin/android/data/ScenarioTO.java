package com.tellelin.android.data;

public class ScenarioTO {

    private long scenarioId;
    private String name;
    private String description;
    private boolean active;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public boolean isActive() {
        return active;
    }
}
