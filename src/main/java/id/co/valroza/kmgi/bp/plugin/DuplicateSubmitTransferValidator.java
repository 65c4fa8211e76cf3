/*
 * Rejects a budget transfer whose source and destination are the same, as a Joget form validator.
 * validate first requires a non-empty value in its own element. It then reads the cost_center,
 * budget_code and project fields with _from and _to suffixes from the root form and compares them
 * through checkIsSame. Errors are attached to this validator's own element.
 */
package id.co.valroza.kmgi.bp.plugin;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.Form;
import org.joget.apps.form.model.FormData;
import org.joget.apps.form.model.FormValidator;
import org.joget.apps.form.service.FormUtil;

public class DuplicateSubmitTransferValidator extends FormValidator {
    
    /**
     * Shared by getName, getDescription and getLabel.
     */
    public static String pluginName = "KG - BP - Duplicate Submit Transfer Validator";
    
    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return pluginName;
    }

    @Override
    public String getLabel() {
        return pluginName;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/comparisonValidator.json", null, true, null);
    }
    /**
     * get element decoration string
     */
    public String getElementDecoration() {
        // The mandatory flag is fixed to "true" here, so the decoration is always "*".
        String decoration = "";

        String mandatory = "true";
        if("true".equals(mandatory)){
            decoration += " * ";
        }
        if (decoration.trim().length() > 0) {
            decoration = decoration.trim();
        }

        return decoration;
    }
    /**
     * Mandatory is fixed to "true", so an element with no non-empty value always gets "Missing
     * required value". Only when a value exists are the from/to fields compared.
     */
    public boolean validate(Element element, FormData data, String[] values) {
        String mandatory = "true";

        //get form element Id
        String idForm = FormUtil.getElementParameterName(element);
        Form form = FormUtil.findRootForm(element);

        //get element from form
        Element costCenterElement = FormUtil.findElement("cost_center_from", form, data);
        //take value based on element and formdata
        String costCenter = FormUtil.getElementPropertyValue(costCenterElement, data);
        
        Element budgetCodeElement = FormUtil.findElement("budget_code_from", form, data);
        //take value based on element and formdata
        String budgetCode = FormUtil.getElementPropertyValue(budgetCodeElement, data);
        
        Element projectElement = FormUtil.findElement("project_from", form, data);
        //take value based on element and formdata
        String project = FormUtil.getElementPropertyValue(projectElement, data);

        Element costCenterElementTo = FormUtil.findElement("cost_center_to", form, data);
        //take value based on element and formdata
        String costCenterTo = FormUtil.getElementPropertyValue(costCenterElementTo, data);
        
        Element budgetCodeElementTo = FormUtil.findElement("budget_code_to", form, data);
        //take value based on element and formdata
        String budgetCodeTo = FormUtil.getElementPropertyValue(budgetCodeElementTo, data);
        
        Element projectToElement = FormUtil.findElement("project_to", form, data);
        //take value based on element and formdata
        String projectTo = FormUtil.getElementPropertyValue(projectToElement, data);
                
        // Holds the last non-empty submitted value. For example, {"A", "", "B"} gives "B", while
        // {"", null} leaves "" and triggers the missing-value error.
        String valStatus="";
       
        // keep the last non-empty submitted value
        for (String val : values) {
            if(val!=null && !val.isEmpty()){
               valStatus=val;
            }
        }
        
        if("true".equals(mandatory) && ( valStatus==null || valStatus.length()==0 || valStatus.isEmpty() || valStatus.equals("") ) ){
            data.addFormError(idForm, "Missing required value");
            return false;
        }else if(valStatus==null || valStatus.equals("")){
            return false;
        }else{
            // The six field values are read before this check, so they reflect what was submitted
            // with this form.
            Boolean statusActive = checkIsSame(costCenter, budgetCode, costCenterTo, budgetCodeTo, project, projectTo);
            
            if(statusActive){
                data.addFormError(idForm, "Budget Plan From & To have a same value");
                return false;
            }else{  
                return true;
            }
        }
    }
    
    /**
     * True only when all three pairs match ignoring case. For example, "CC01" against "cc01"
     * counts as the same cost center, while a difference in any single pair, such as another
     * project, lets the transfer pass.
     */
    private Boolean checkIsSame(String costCenter,String budgetCode,String costCenterTo,String budgetCodeTo,String project,String projectTo){
        Boolean returnStatus = false;
        if(costCenter.equalsIgnoreCase(costCenterTo) && budgetCode.equalsIgnoreCase(budgetCodeTo) && project.equalsIgnoreCase(projectTo)){
            returnStatus = true;
        }else{
            returnStatus = false;
        }
        return returnStatus;
    }
}
