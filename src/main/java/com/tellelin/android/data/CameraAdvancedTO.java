/*
 * A serializable holder for an output number and an output type; with only the default
 * constructor, output starts at 0 and outputType at null until set.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.OutputType;

import java.io.Serializable;

public class CameraAdvancedTO implements Serializable {

    private int      output;
    private OutputType outputType;

    public int getOutput(){
        return output;
    }
    public OutputType getOutputType(){
        return outputType;
    }

    public void setOutput(int output){
        this.output = output;
    }
    public void setOutputType(OutputType outputType){
        this.outputType = outputType;
    }

}
