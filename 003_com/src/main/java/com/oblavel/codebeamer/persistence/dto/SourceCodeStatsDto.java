/*
 * Holds per-project source code counts (classes, methods, functions, inheritances, statements) as
 * plain getters and setters, tied to a project through ProjectAwareDto.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

public class SourceCodeStatsDto implements ProjectAwareDto {

    private ProjectDto project;

    /**
     * Counts are boxed Integers that stay null until set, so callers must check for null before
     * unboxing them.
     */
    private Integer classes;
    private Integer methods;
    private Integer functions;
    private Integer inheritances;
    private Integer statements;


    public Integer getClasses() {
        return classes;
    }
    public void setClasses(Integer classes) {
        this.classes = classes;
    }

    public Integer getFunctions() {
        return functions;
    }
    public void setFunctions(Integer functions) {
        this.functions = functions;
    }

    public Integer getInheritances() {
        return inheritances;
    }
    public void setInheritances(Integer inheritances) {
        this.inheritances = inheritances;
    }

    public Integer getMethods() {
        return methods;
    }
    public void setMethods(Integer methods) {
        this.methods = methods;
    }

    @Override
	public ProjectDto getProject() {
        return project;
    }
	public void setProject(ProjectDto project) {
        this.project = project;
    }

	public Integer getStatements() {
		return statements;
	}
	public void setStatements(Integer statements) {
		this.statements = statements;
	}

}
