/*
 * Contract for industries that report whether construction is complete and whether it ever
 * completed.
 */
package data.scripts.terraforming.industry;

// 带"完工"概念的工业。
public interface asihn_FinishedIndustry {
    boolean isBuildFinished();
    boolean isBuiltEver();
}
