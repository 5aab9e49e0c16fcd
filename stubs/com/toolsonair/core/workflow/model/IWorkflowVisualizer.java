// Stand-in for the workflow host (com.toolsonair), which can't be had: the visual workflow that shows a workflow's units.
package com.toolsonair.core.workflow.model;

public interface IWorkflowVisualizer {
}
